/*
 * Root picocli command sapccm, which registers the config, build, deployment and
 * service-properties groups as subcommands; Spring creates it, and MainConfiguration wraps it in
 * the CommandLine that Main executes. It declares no members, so any further behaviour comes from
 * AbstractParentCommand.
 */
package com.sap.cx.commercecloud.management.cli.main;

import com.sap.cx.commercecloud.management.cli.build.commands.BuildCommand;
import com.sap.cx.commercecloud.management.cli.common.AbstractParentCommand;
import com.sap.cx.commercecloud.management.cli.config.commands.ConfigCommand;
import com.sap.cx.commercecloud.management.cli.deployment.commands.DeploymentCommand;
import com.sap.cx.commercecloud.management.cli.serviceproperties.command.ServicePropertiesCommand;

import org.springframework.stereotype.Component;

import picocli.CommandLine;

@CommandLine.Command(
    name = "sapccm",
    subcommands = {
            ConfigCommand.class,
            BuildCommand.class,
            DeploymentCommand.class,
            ServicePropertiesCommand.class
    }
)
@Component
public class MainCommand extends AbstractParentCommand {

}
