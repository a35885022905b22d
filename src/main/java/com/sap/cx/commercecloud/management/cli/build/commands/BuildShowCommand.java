/*
 * Fetches one build by code and prints it as a single-row ASCII table. Request failures leave as
 * exceptions, so a returned exit code is always OK.
 */
package com.sap.cx.commercecloud.management.cli.build.commands;

import com.sap.cx.commercecloud.management.cli.build.BuildFacade;
import com.sap.cx.commercecloud.management.cli.common.Descriptions;
import com.sap.cx.commercecloud.management.cli.common.ParameterValidator;
import com.sap.cx.commercecloud.management.cli.config.ConfigValueProvider;
import com.sap.cx.commercecloud.management.openapi.model.BuildDetailDTO;

import java.util.Collections;
import java.util.concurrent.Callable;

import javax.validation.constraints.NotBlank;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import picocli.CommandLine;

/**
 * Adds picocli's standard --help and --version options; missing options may be filled by
 * ConfigValueProvider.
 */
@CommandLine.Command(
        name = "show",
        description = "Show details of a build.",
        mixinStandardHelpOptions = true,
        defaultValueProvider = ConfigValueProvider.class
)
@Component
public class BuildShowCommand implements Callable<Integer> {

    @Autowired
    private BuildFacade buildFacade;

    @Autowired
    private ParameterValidator validator;

    @CommandLine.Option(
            names = "--build-code",
            required = true,
            description = Descriptions.BUILD_CODE
    )
    @NotBlank(message = Descriptions.EMPTY_VALUE_VALIDATION_MESSAGE)
    private String buildCode;

    @CommandLine.Option(
            names = "--subscription-code",
            required = true,
            description = Descriptions.SUBSCRIPTION_CODE
    )
    @NotBlank(message = Descriptions.EMPTY_VALUE_VALIDATION_MESSAGE)
    private String subscriptionCode;

    @Override
    public Integer call() throws Exception {
        // Checks the NotBlank constraints on both codes before the request.
        validator.validateAndThrow(this);

        BuildDetailDTO buildDetailDTO = buildFacade.get(subscriptionCode, buildCode);

        // The single build is wrapped in a one-element list because the table renderer takes an
        // Iterable.
        buildFacade.renderAsciiTable(Collections.singletonList(buildDetailDTO));

        // Unlike create, the build status does not affect the exit code, so a failed build still
        // exits OK.
        return CommandLine.ExitCode.OK;
    }
}
