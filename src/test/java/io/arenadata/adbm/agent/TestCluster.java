package io.arenadata.adbm.agent;

import java.io.IOException;
import java.nio.file.Path;

/**
 * The stand-in Greenplum cluster of the tests (stubs/greenplum), made once per test run in
 * target/gp on the ports PGPORT (master), +1 (primary segment 0) and +2 (its mirror) that the
 * build sets.
 */
public final class TestCluster {
    public static final Path DIR = Path.of("target", "gp").toAbsolutePath();
    public static final int MASTER_PORT = Integer.parseInt(System.getenv("PGPORT"));
    public static final int PRIMARY_PORT = MASTER_PORT + 1;
    public static final int MIRROR_PORT = MASTER_PORT + 2;
    private static final String SCRIPT = Path.of("stubs", "greenplum", "start-cluster.sh").toAbsolutePath().toString();

    private static boolean started;

    private TestCluster() {
    }

    public static synchronized void start() {
        if (!started) {
            run(SCRIPT, DIR.toString(), String.valueOf(MASTER_PORT));
            Runtime.getRuntime().addShutdownHook(new Thread(() -> run(SCRIPT, "stop", DIR.toString())));
            started = true;
        }
    }

    public static Path dataDir(String instance) {
        return DIR.resolve(instance);
    }

    /**
     * Runs a command, failing when it does.
     */
    public static void run(String... command) {
        try {
            Process process = new ProcessBuilder(command).inheritIO().start();
            if (process.waitFor() != 0) {
                throw new IllegalStateException(String.join(" ", command) + " exited with " + process.exitValue());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
