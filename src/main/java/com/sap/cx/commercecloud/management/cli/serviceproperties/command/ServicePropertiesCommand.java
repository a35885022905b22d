/*
 * Groups the get and put subcommands under the name service-properties; MainCommand lists it as a
 * subcommand, so users type sapccm service-properties get or put.
 */
package com.sap.cx.commercecloud.management.cli.serviceproperties.command;

import com.sap.cx.commercecloud.management.cli.common.AbstractParentCommand;
import com.sap.cx.commercecloud.management.cli.serviceproperties.ServicePropertiesConstants;

import picocli.CommandLine;

@CommandLine.Command(
        name = ServicePropertiesConstants.PRIMARY_COMMAND,
        subcommands = {
                ServicePropertiesGetCommand.class,
                ServicePropertiesPutCommand.class
        }
)
public class ServicePropertiesCommand extends AbstractParentCommand {

}
