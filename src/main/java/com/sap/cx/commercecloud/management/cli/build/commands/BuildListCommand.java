/*
 * Lists a subscription's builds as an ASCII table, printing a message instead when the list is
 * empty; the exit code is OK whenever the call returns.
 */
package com.sap.cx.commercecloud.management.cli.build.commands;

import com.sap.cx.commercecloud.management.cli.build.BuildFacade;
import com.sap.cx.commercecloud.management.cli.common.ConsoleWriter;
import com.sap.cx.commercecloud.management.cli.common.Descriptions;
import com.sap.cx.commercecloud.management.cli.common.ParameterValidator;
import com.sap.cx.commercecloud.management.cli.config.ConfigValueProvider;
import com.sap.cx.commercecloud.management.openapi.model.BuildDetailDTO;

import java.util.List;
import java.util.concurrent.Callable;

import javax.validation.constraints.NotBlank;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import picocli.CommandLine;

/**
 * mixinStandardHelpOptions adds picocli's --help and --version options, and picocli asks
 * ConfigValueProvider for defaults of options left off the command line.
 */
@CommandLine.Command(
        name = "list",
        description = "List builds.",
        mixinStandardHelpOptions = true,
        defaultValueProvider = ConfigValueProvider.class
)
@Component
public class BuildListCommand implements Callable<Integer> {

    @Autowired
    private BuildFacade buildFacade;

    @Autowired
    private ConsoleWriter consoleWriter;

    @Autowired
    private ParameterValidator validator;

    @CommandLine.Option(
            names = "--subscription-code",
            required = true,
            description = Descriptions.SUBSCRIPTION_CODE
    )
    @NotBlank(message = Descriptions.EMPTY_VALUE_VALIDATION_MESSAGE)
    private String subscriptionCode;

    @Override
    public Integer call() throws Exception {
        // Runs the NotBlank check on the subscription code before the API is called.
        validator.validateAndThrow(this);
        List<BuildDetailDTO> buildList = buildFacade.getList(subscriptionCode);
        // An empty list would otherwise render a table with only the header row.
        if (buildList.isEmpty()) {
            consoleWriter.printMessage("No builds found for subscription.");
        } else {
            buildFacade.renderAsciiTable(buildList);
        }
        // API failures are not caught here, so they leave through the thrown exception rather than
        // through an exit code.
        return CommandLine.ExitCode.OK;
    }
}
