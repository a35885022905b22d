/*
 * Implements service-properties put. Picocli binds five options, with defaults from
 * ConfigValueProvider where present; call validates them, sends the value through the facade,
 * which turns literal \n sequences into line breaks, and prints the property the API returns.
 * Validation and HTTP failures propagate to the execution exception handler, so only the success
 * path returns OKAY here.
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
 * The standard help options give put its own --help and --version.
 */
@CommandLine.Command(
    name = ServicePropertiesConstants.PUT_COMMAND,
    description = "Put a property in a service.",
    mixinStandardHelpOptions = true,
    defaultValueProvider = ConfigValueProvider.class
)
@Component
public class ServicePropertiesPutCommand implements Callable<Integer> {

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

    /**
     * Used twice by the facade: as the path segment naming the property and as the key in the
     * request body.
     */
    @NotBlank(message = Descriptions.EMPTY_VALUE_VALIDATION_MESSAGE)
    @CommandLine.Option(
        names = "--" + ServicePropertiesConstants.SERVICE_PROPERTY_ARG,
        required = true,
        description = Descriptions.SERVICE_PROPERTY_CODE_TO_PUT
    )
    private String servicePropertyCode;

    @NotBlank(message = Descriptions.EMPTY_VALUE_VALIDATION_MESSAGE)
    @CommandLine.Option(
            names = "--" + ServicePropertiesConstants.SERVICE_PROPERTY_VALUE_ARG,
            required = true,
            description = Descriptions.SERVICE_PROPERTY_VALUE
    )
    private String servicePropertyValue;

    public ServicePropertiesPutCommand(
            final ServicePropertiesFacade servicePropertiesFacade,
            final ServicePropertiesView view,
            final ParameterValidator validator
    ) {
        this.servicePropertiesFacade = servicePropertiesFacade;
        this.view = view;
        this.validator = validator;
    }

    @Override
    public Integer call() throws Exception {
        // Checks every @NotBlank field first, so a blank argument fails before any request is
        // sent.
        validator.validateAndThrow(this);
        final ServicePropertyDTO dto = servicePropertiesFacade.putProperty(
            subscriptionCode,
            environmentCode,
            serviceCode,
            servicePropertyCode,
            servicePropertyValue
        );
        // Renders the DTO returned by the put, not the submitted value, so the printed value is
        // the one in the API's response.
        view.renderAsciiTable(subscriptionCode, environmentCode, serviceCode, dto);
        return ExitCodes.OKAY;
    }
}
