/*
 * Creates a build from the name, branch and optional application code, and waits for it unless
 * --no-wait is given. It then fetches and prints the build and maps its final status to an exit
 * code. BuildFacade.waitCompletion reports nothing back, so the status comes from a separate fetch
 * afterwards.
 */
package com.sap.cx.commercecloud.management.cli.build.commands;

import com.sap.cx.commercecloud.management.cli.build.BuildFacade;
import com.sap.cx.commercecloud.management.cli.build.BuildStatus;
import com.sap.cx.commercecloud.management.cli.common.Descriptions;
import com.sap.cx.commercecloud.management.cli.common.ParameterValidator;
import com.sap.cx.commercecloud.management.cli.config.ConfigValueProvider;
import com.sap.cx.commercecloud.management.cli.exception.ExitCodes;
import com.sap.cx.commercecloud.management.openapi.model.BuildDetailDTO;
import com.sap.cx.commercecloud.management.openapi.model.CreateBuildRequestDTO;
import com.sap.cx.commercecloud.management.openapi.model.CreateBuildResponseDTO;

import java.util.Collections;
import java.util.concurrent.Callable;

import javax.validation.constraints.NotBlank;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import picocli.CommandLine;

/**
 * Option values not given on the command line can be supplied by ConfigValueProvider as defaults.
 */
@CommandLine.Command(
        name = "create",
        description = "Create a build and (optionally) wait for it to complete",
        defaultValueProvider = ConfigValueProvider.class
)
@Component
public class BuildCreateCommand implements Callable<Integer> {

    @Autowired
    private BuildFacade buildFacade;

    @Autowired
    private ParameterValidator validator;

    @CommandLine.Option(
            names = "--name",
            required = true,
            description = "Name of the build."
    )
    @NotBlank(message = Descriptions.EMPTY_VALUE_VALIDATION_MESSAGE)
    private String name;

    @CommandLine.Option(
            names = "--branch",
            required = true,
            description = "Git branch name to build."
    )
    @NotBlank(message = Descriptions.EMPTY_VALUE_VALIDATION_MESSAGE)
    private String branch;

    /**
     * Not validated; when omitted, null is set on the request.
     */
    @CommandLine.Option(
            names = "--application-code",
            required = false,
            description = "Code of the application."
    )
    private String applicationCode;

    @CommandLine.Option(
            names = "--subscription-code",
            required = true,
            description = Descriptions.SUBSCRIPTION_CODE
    )
    @NotBlank(message = Descriptions.EMPTY_VALUE_VALIDATION_MESSAGE)
    private String subscriptionCode;

    /**
     * With this flag the build is fetched right after creation, and the exit code reflects
     * whatever status it has at that moment.
     */
    @CommandLine.Option(
            names = "--no-wait",
            description = Descriptions.NO_WAIT
    )
    private boolean noWait;

    @Override
    public Integer call() throws Exception {
        // Runs the parameter validator over the NotBlank-annotated fields before any request is
        // sent.
        validator.validateAndThrow(this);

        CreateBuildRequestDTO requestDTO = new CreateBuildRequestDTO();
        requestDTO.setApplicationCode(applicationCode);
        requestDTO.setBranch(branch);
        requestDTO.setName(name);

        CreateBuildResponseDTO createBuildResponseDTO = buildFacade.create(subscriptionCode, requestDTO);

        String buildCode = createBuildResponseDTO.getCode();
        if (!noWait) {
            buildFacade.waitCompletion(subscriptionCode, buildCode);
        }

        // Fetched again in every case because waitCompletion returns the same way on success,
        // failure, timeout and interrupt.
        BuildDetailDTO buildDetailDTO = buildFacade.get(subscriptionCode, buildCode);

        buildFacade.renderAsciiTable(Collections.singletonList(buildDetailDTO));
        // Only FAIL and DELETED give a failure exit code. A wait that timed out or was
        // interrupted, or a progress error with another status, still exits OK.
        if (BuildStatus.FAIL.equals(buildDetailDTO.getStatus())
                || BuildStatus.DELETED.equals(buildDetailDTO.getStatus())) {
            // exit code signalling a failed or deleted build
            return ExitCodes.FAILURE;
        } else {
            return CommandLine.ExitCode.OK;
        }
    }
}
