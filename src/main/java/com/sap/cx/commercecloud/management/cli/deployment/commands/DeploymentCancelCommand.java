/*
 * Implements the picocli cancel subcommand, which checks its three required options against their
 * constraints and then asks the facade to request cancellation of one deployment, optionally
 * rolling back the database. Options left off the command line may be filled by
 * ConfigValueProvider.
 */
package com.sap.cx.commercecloud.management.cli.deployment.commands;

import com.sap.cx.commercecloud.management.cli.common.Descriptions;
import com.sap.cx.commercecloud.management.cli.common.ParameterValidator;
import com.sap.cx.commercecloud.management.cli.config.ConfigValueProvider;
import com.sap.cx.commercecloud.management.cli.deployment.DeploymentFacade;
import com.sap.cx.commercecloud.management.cli.exception.ExitCodes;

import java.util.concurrent.Callable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import picocli.CommandLine;

@CommandLine.Command(name = "cancel", description = "Cancel a deployment.", mixinStandardHelpOptions = true, defaultValueProvider = ConfigValueProvider.class)
@Component
public class DeploymentCancelCommand implements Callable<Integer> {

    @Autowired
    private DeploymentFacade deploymentFacade;

    @Autowired
    private ParameterValidator validator;

    @NotBlank(message = Descriptions.EMPTY_VALUE_VALIDATION_MESSAGE)
    @CommandLine.Option(names = {"--deployment-code"}, required = true, description = "Code of the deployment to be cancelled.")
    private String deploymentCode;

    @NotNull(message = Descriptions.EMPTY_VALUE_VALIDATION_MESSAGE)
    @CommandLine.Option(names = {"--rollback-database"}, required = true, arity = "1", description = "Whether to rollback database, must be boolean")
    private Boolean rollbackDatabase;

    @NotBlank(message = Descriptions.EMPTY_VALUE_VALIDATION_MESSAGE)
    @CommandLine.Option(names = {"--subscription-code"}, required = true, description = Descriptions.SUBSCRIPTION_CODE)
    private String subscriptionCode;

    @Override
    public Integer call() throws Exception {
        // The constraint check runs before the cancellation request is sent.
        validator.validateAndThrow(this);
        deploymentFacade.cancel(subscriptionCode, deploymentCode, rollbackDatabase);
        // Reached only when cancel returns normally; a RestClientException from the API propagates
        // out of call instead.
        return ExitCodes.OKAY;
    }
}
