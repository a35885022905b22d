/*
 * Groups the show, set, delete and list subcommands under the name config.
 */
package com.sap.cx.commercecloud.management.cli.config.commands;

import com.sap.cx.commercecloud.management.cli.common.AbstractParentCommand;

import picocli.CommandLine.Command;

@Command(name = "config", subcommands = {
        ConfigShowCommand.class,
        ConfigSetCommand.class,
        ConfigDeleteCommand.class,
        ConfigListCommand.class
})
public class ConfigCommand extends AbstractParentCommand {

}
