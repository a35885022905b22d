/*
 * Declares the picocli build command and attaches the list, show, create and logs subcommands; the
 * class adds nothing to AbstractParentCommand.
 */
package com.sap.cx.commercecloud.management.cli.build.commands;

import com.sap.cx.commercecloud.management.cli.common.AbstractParentCommand;

import picocli.CommandLine;

@CommandLine.Command(
        name = "build",
        subcommands = {
                BuildListCommand.class,
                BuildShowCommand.class,
                BuildCreateCommand.class,
                BuildLogsCommand.class
        }
)
public class BuildCommand extends AbstractParentCommand {
}
