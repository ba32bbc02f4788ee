package io.arenadata.adbm.agent;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Scans io.arenadata.adbm, so the beans of the common package are picked up too.
 */
@SpringBootApplication(scanBasePackages = "io.arenadata.adbm")
public class AdbmAgentApplication {

    public static void main(String[] args) {
        SpringApplication.run(AdbmAgentApplication.class, args);
    }
}
