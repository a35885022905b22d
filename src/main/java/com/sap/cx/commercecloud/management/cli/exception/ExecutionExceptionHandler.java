/*
 * Maps an exception thrown while a picocli command runs to error text on the console and a process
 * exit code. handleExecutionException dispatches on the exception type: HTTP client errors get the
 * API exit code, ParameterValidationException gets USAGE, and anything else prints its message and
 * gets SOFTWARE. For client errors, 401 and 403 print fixed hints about credentials or
 * permissions. Other statuses have their response body parsed as an ErrorDTO, and its title and
 * detail are printed.
 */
package com.sap.cx.commercecloud.management.cli.exception;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sap.cx.commercecloud.management.cli.common.ConsoleWriter;
import com.sap.cx.commercecloud.management.openapi.model.ErrorDTO;

import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpClientErrorException;

import picocli.CommandLine;

@Component
public class ExecutionExceptionHandler implements CommandLine.IExecutionExceptionHandler {

    /**
     * All error output goes through this writer; nothing is thrown back to picocli, which uses the
     * returned int as the command's exit code.
     */
    private final ConsoleWriter consoleWriter;

    public ExecutionExceptionHandler(ConsoleWriter consoleWriter) {
        this.consoleWriter = consoleWriter;
    }

    @Override
    public int handleExecutionException(
        Exception exception,
        CommandLine commandLine,
        CommandLine.ParseResult parseResult
    ) {
        if (exception instanceof HttpClientErrorException) {
            return handleRestClientException((HttpClientErrorException) exception);
        } else if (exception instanceof ParameterValidationException) {
            return handleParameterValidationException((ParameterValidationException) exception);
        } else {
            return handleException(exception);
        }
    }

    private int handleException(Exception exception) {
        consoleWriter.printError(exception.getMessage());
        return ExitCodes.SOFTWARE;
    }

    private int handleRestClientException(HttpClientErrorException apiException) {
        // getStatusCode() yields an HttpStatus enum here, so cases match by constant; every branch
        // falls through to return API unless handleError returns first.
        switch (apiException.getStatusCode()) {
            case OK:
                consoleWriter.printError("Network request failed.");
                consoleWriter.printError(apiException.getMessage());
                break;
            case UNAUTHORIZED:
                consoleWriter.printError(
                    "Network request failed with status code: " + apiException.getStatusCode()
                );
                consoleWriter.printError("Authentication Failed.");
                consoleWriter.printError(
                    "Make sure auth-credentials config property is set correctly ('config set auth-credentials CREDENTIALS')."
                );
                break;
            case FORBIDDEN:
                consoleWriter.printError(
                    "Network request failed with status code: " + apiException.getStatusCode()
                );
                consoleWriter.printError("Authorization Failed.");
                consoleWriter.printError(
                    "Make sure authenticated user has permission to access this resource."
                );
                break;
            default:
                try {
                    // Unknown fields in the error body are ignored, so a response with extra
                    // fields still maps to ErrorDTO; only malformed JSON reaches the catch, which
                    // prints the parser's message instead.
                    ObjectMapper mapper = new ObjectMapper()
                        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    ErrorDTO errorDTO = mapper.readValue(
                        apiException.getResponseBodyAsString(),
                        ErrorDTO.class
                    );
                    // readValue returns null for a body that is the JSON literal null; then
                    // nothing is printed and the result is still API.
                    if (errorDTO != null) {
                        return handleError(errorDTO);
                    }
                } catch (JsonProcessingException exception) {
                    consoleWriter.printError(exception.getLocalizedMessage());
                }
                break;
        }
        return ExitCodes.API;
    }

    /**
     * Prints the title and then the detail, skipping whichever is null; if both are null no text
     * is shown, but the exit code still signals an API error.
     */
    private int handleError(ErrorDTO errorDTO) {
        if (errorDTO.getTitle() != null) {
            consoleWriter.printError(errorDTO.getTitle());
        }
        if (errorDTO.getDetail() != null) {
            consoleWriter.printError(errorDTO.getDetail());
        }

        return ExitCodes.API;
    }

    private int handleParameterValidationException(ParameterValidationException exception) {
        consoleWriter.printError(exception.getMessage());
        return ExitCodes.USAGE;
    }
}
