/*
 * Groups the five deployment subcommands under the deployment parent command; it declares no
 * options or behavior of its own.
 */
package com.sap.cx.commercecloud.management.cli.deployment.commands;

import com.sap.cx.commercecloud.management.cli.common.AbstractParentCommand;

import picocli.CommandLine;

@CommandLine.Command(name = "deployment", subcommands = {
        DeploymentListCommand.class, DeploymentShowCommand.class, DeploymentCreateCommand.class,
        DeploymentCancelCommand.class, DeploymentCancelOptionsCommand.class
})
public class DeploymentCommand extends AbstractParentCommand {
}
