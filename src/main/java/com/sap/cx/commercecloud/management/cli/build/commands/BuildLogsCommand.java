/*
 * Downloads a build's log archive to a chosen or default path and turns file system errors into
 * printed messages and a usage exit code. API errors and other IO errors propagate from call
 * unchanged.
 */
package com.sap.cx.commercecloud.management.cli.build.commands;

import com.sap.cx.commercecloud.management.cli.build.BuildFacade;
import com.sap.cx.commercecloud.management.cli.common.ConsoleWriter;
import com.sap.cx.commercecloud.management.cli.common.Descriptions;
import com.sap.cx.commercecloud.management.cli.common.ParameterValidator;
import com.sap.cx.commercecloud.management.cli.config.ConfigValueProvider;

import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javax.validation.constraints.NotBlank;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import picocli.CommandLine;

@CommandLine.Command(
        name = "logs",
        description = "Download build logs.",
        mixinStandardHelpOptions = true,
        defaultValueProvider = ConfigValueProvider.class
)
@Component
public class BuildLogsCommand implements Callable<Integer> {

    @Autowired
    private BuildFacade buildFacade;

    @Autowired
    private ConsoleWriter consoleWriter;

    @Autowired
    private ParameterValidator validator;

    /**
     * When omitted this stays null, and BuildFacade writes build-logs.zip in the working
     * directory.
     */
    @CommandLine.Option(
            names = "--file-path",
            description = "File path. Default value is build-logs.zip"
    )
    private Path filePath;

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
        validator.validateAndThrow(this);

        try {
            buildFacade.downloadLogs(subscriptionCode, buildCode, filePath);
        } catch (FileSystemException exception) {
            printErrors(exception);
            // The reason, such as an operating system message, is printed only when present and
            // non-empty, after the general message.
            if (exception.getReason() != null && !exception.getReason().isEmpty()) {
                consoleWriter.printError(exception.getReason());
            }
            // A file problem is treated as a bad argument, so picocli's usage exit code is
            // returned rather than a failure code.
            return CommandLine.ExitCode.USAGE;
        }

        return CommandLine.ExitCode.OK;
    }

    /**
     * Checks the two specific subclasses first; any other FileSystemException gets the generic
     * message.
     */
    private void printErrors(FileSystemException exception) {
        if (exception instanceof NoSuchFileException) {
            consoleWriter.printError("File system error. Path does not exist.");
        } else if (exception instanceof AccessDeniedException) {
            consoleWriter.printError("File system error. Access denied.");
        } else {
            consoleWriter.printError("File system error.");
        }
    }
}
