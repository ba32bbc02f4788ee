/*
 * Collects options in insertion order and joins them, with the optional prefix and postfix, into
 * one command line only when build is called. build does not clear any state, so calling it twice
 * returns the same string. Further calls after build still add to the same option list.
 */
package io.arenadata.adbm.agent.pgbackrest.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Builds "<prefix> --name=value ... <subcommand><postfix>". Values are written verbatim, null values are
 * skipped, and the same name may be added more than once.
 */
public class PgbackrestCommandBuilder {
    private final String subcommand;
    private final List<String> options = new ArrayList<>();
    private String prefix;
    private String postfix;

    public PgbackrestCommandBuilder(String subcommand) {
        this.subcommand = subcommand;
    }

    public PgbackrestCommandBuilder addPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public PgbackrestCommandBuilder addArgument(String name, String value) {
        if (value != null) {
            // Example: addArgument("stanza", "s1") adds "--stanza=s1"; the value is neither quoted
            // nor escaped, so spaces stay in it as they are.
            options.add("--" + name + "=" + value);
        }
        return this;
    }

    public PgbackrestCommandBuilder addArgument(String name, int value) {
        return addArgument(name, String.valueOf(value));
    }

    /**
     * Each element becomes its own option, in the set's iteration order. Null elements are dropped
     * by the String overload, and a null set adds nothing.
     */
    public PgbackrestCommandBuilder addArgument(String name, Set<String> values) {
        if (values != null) {
            values.forEach(value -> addArgument(name, value));
        }
        return this;
    }

    public PgbackrestCommandBuilder addBooleanArgument(String name) {
        options.add("--" + name);
        return this;
    }

    public PgbackrestCommandBuilder addPostfix(String postfix) {
        this.postfix = postfix;
        return this;
    }

    /**
     * Example: prefix "p", options "--a=1" and "--b", subcommand "backup" and postfix " x" give "p
     * --a=1 --b backup x". The postfix is appended with no separator, so it must carry its own
     * leading space.
     */
    public String build() {
        StringBuilder command = new StringBuilder();
        if (prefix != null) {
            command.append(prefix).append(' ');
        }
        options.forEach(option -> command.append(option).append(' '));
        command.append(subcommand);
        if (postfix != null) {
            command.append(postfix);
        }
        return command.toString();
    }
}
