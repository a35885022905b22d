/*
 * Implements service-properties get. Picocli binds the four codes, taking defaults from
 * ConfigValueProvider where it has them; then call checks them, fetches the property through the
 * facade and prints it as a table. Exceptions from validation or from the API call are not caught
 * here; they go to the execution exception handler, which picks the exit code.
 */
package com.sap.cx.commercecloud.management.cli.serviceproperties.command;

import com.sap.cx.commercecloud.management.cli.common.Descriptions;
import com.sap.cx.commercecloud.management.cli.common.ParameterValidator;
import com.sap.cx.commercecloud.management.cli.config.ConfigValueProvider;
import com.sap.cx.commercecloud.management.cli.exception.ExitCodes;
import com.sap.cx.commercecloud.management.cli.serviceproperties.ServicePropertiesConstants;
import com.sap.cx.commercecloud.management.cli.serviceproperties.ServicePropertiesFacade;
import com.sap.cx.commercecloud.management.cli.serviceproperties.ServicePropertiesView;
import com.sap.cx.commercecloud.management.openapi.model.ServicePropertyDTO;

import java.util.concurrent.Callable;

import javax.validation.constraints.NotBlank;

import org.springframework.stereotype.Component;

import picocli.CommandLine;

/**
 * The standard options add --help and --version; the version text is the one MainConfiguration
 * writes into every command.
 */
@CommandLine.Command(
    name = ServicePropertiesConstants.GET_COMMAND,
    description = "Get a property in a service.",
    mixinStandardHelpOptions = true,
    defaultValueProvider = ConfigValueProvider.class
)
@Component
public class ServicePropertiesGetCommand implements Callable<Integer> {

    private final ServicePropertiesFacade servicePropertiesFacade;
    private final ServicePropertiesView view;
    private final ParameterValidator validator;

    @NotBlank(message = Descriptions.EMPTY_VALUE_VALIDATION_MESSAGE)
    @CommandLine.Option(
        names = "--" + ServicePropertiesConstants.SUBSCRIPTION_ARG,
        required = true,
        description = Descriptions.SUBSCRIPTION_CODE
    )
    private String subscriptionCode;

    @NotBlank(message = Descriptions.EMPTY_VALUE_VALIDATION_MESSAGE)
    @CommandLine.Option(
        names = "--" + ServicePropertiesConstants.ENVIRONMENT_ARG,
        required = true,
        description = Descriptions.ENVIRONMENT_CODE
    )
    private String environmentCode;

    @NotBlank(message = Descriptions.EMPTY_VALUE_VALIDATION_MESSAGE)
    @CommandLine.Option(
        names = "--" + ServicePropertiesConstants.SERVICE_ARG,
        required = true,
        description = Descriptions.SERVICE_CODE
    )
    private String serviceCode;

    @NotBlank(message = Descriptions.EMPTY_VALUE_VALIDATION_MESSAGE)
    @CommandLine.Option(
        names = "--" + ServicePropertiesConstants.SERVICE_PROPERTY_ARG,
        required = true,
        description = Descriptions.SERVICE_PROPERTY_CODE
    )
    private String servicePropertyCode;

    public ServicePropertiesGetCommand(
        ServicePropertiesFacade servicePropertiesFacade,
        ServicePropertiesView view,
        ParameterValidator validator
    ) {
        this.servicePropertiesFacade = servicePropertiesFacade;
        this.view = view;
        this.validator = validator;
    }

    @Override
    public Integer call() throws Exception {
        // Runs before the request, so a blank code never reaches the API.
        validator.validateAndThrow(this);
        ServicePropertyDTO dto = servicePropertiesFacade.getProperty(
            subscriptionCode,
            environmentCode,
            serviceCode,
            servicePropertyCode
        );
        // The table shows the codes as the user passed them, together with the key and value from
        // the response.
        view.renderAsciiTable(subscriptionCode, environmentCode, serviceCode, dto);
        return ExitCodes.OKAY;
    }
}
