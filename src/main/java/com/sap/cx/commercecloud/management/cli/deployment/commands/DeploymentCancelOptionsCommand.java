/*
 * Implements the cancel-options subcommand, which fetches the cancellation options of a single
 * deployment through the facade and prints them as a one-column table. Both codes are required and
 * are checked against their constraints before the request is sent.
 */
package com.sap.cx.commercecloud.management.cli.deployment.commands;

import com.sap.cx.commercecloud.management.cli.common.Descriptions;
import com.sap.cx.commercecloud.management.cli.common.ParameterValidator;
import com.sap.cx.commercecloud.management.cli.config.ConfigValueProvider;
import com.sap.cx.commercecloud.management.cli.deployment.DeploymentFacade;
import com.sap.cx.commercecloud.management.cli.exception.ExitCodes;
import com.sap.cx.commercecloud.management.openapi.model.DeploymentCancellationOptionsDetailDTO;

import java.util.Collections;
import java.util.concurrent.Callable;

import javax.validation.constraints.NotBlank;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import picocli.CommandLine;

@CommandLine.Command(name = "cancel-options", description = "Get the options for cancellation of a deployment.", mixinStandardHelpOptions = true, defaultValueProvider = ConfigValueProvider.class)
@Component
public class DeploymentCancelOptionsCommand implements Callable<Integer> {

    @Autowired
    private DeploymentFacade deploymentFacade;

    @Autowired
    private ParameterValidator validator;

    @NotBlank(message = Descriptions.EMPTY_VALUE_VALIDATION_MESSAGE)
    @CommandLine.Option(names = {"--deployment-code"}, required = true, description = "Code of the deployment to be cancelled.")
    private String deploymentCode;

    @NotBlank(message = Descriptions.EMPTY_VALUE_VALIDATION_MESSAGE)
    @CommandLine.Option(names = {"--subscription-code"}, required = true, description = Descriptions.SUBSCRIPTION_CODE)
    private String subscriptionCode;

    @Override
    public Integer call() throws Exception {
        validator.validateAndThrow(this);
        // The API returns a single options object for one deployment, not a collection.
        DeploymentCancellationOptionsDetailDTO optionsDetailDTO =
                deploymentFacade.getCancelOptions(subscriptionCode, deploymentCode);
        // Wrapped in a one-element list because the table renderer takes an Iterable; the printed
        // table has a header row plus one row holding the database rollback restore timestamp.
        deploymentFacade.renderTableForCancellationOptions(Collections.singletonList(optionsDetailDTO));
        // Returns OK whenever the fetch succeeds; the content of the options does not affect the
        // exit code.
        return ExitCodes.OKAY;
    }
}
