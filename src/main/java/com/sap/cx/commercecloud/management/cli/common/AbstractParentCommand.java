package com.sap.cx.commercecloud.management.cli.common;

import picocli.CommandLine.Command;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.ParameterException;
import picocli.CommandLine.Spec;

/**
 * Base of the root command and the command groups. A group only holds subcommands: run without
 * one, it reports the missing subcommand with its usage, and picocli exits with USAGE (2).
 */
@Command(mixinStandardHelpOptions = true)
public abstract class AbstractParentCommand implements Runnable {

    @Spec
    private CommandSpec spec;

    @Override
    public void run() {
        throw new ParameterException(spec.commandLine(), "Missing required subcommand");
    }
}
