/*
 * Checks how ExecutionExceptionHandler turns a failure into an exit code and into error lines
 * written to a recording console writer. HTTP 401 and 403 responses give ExitCodes.API plus a
 * status line and a credentials hint. Other client errors show the body's detail field, or a JSON
 * parse message when the body is not JSON. Validation failures map to ExitCodes.USAGE and any
 * other exception maps to ExitCodes.SOFTWARE, with its message printed.
 */
package com.sap.cx.commercecloud.management.cli.exception;

import static org.assertj.core.api.Assertions.assertThat;

import com.sap.cx.commercecloud.management.cli.common.RecordingConsoleWriter;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

class ExecutionExceptionHandlerTest {

    /**
     * Error lines pile up across handle calls within one test; JUnit Jupiter creates a fresh
     * instance per test method, so each test starts with an empty list.
     */
    private final RecordingConsoleWriter consoleWriter = new RecordingConsoleWriter();
    private final ExecutionExceptionHandler handler = new ExecutionExceptionHandler(consoleWriter);

    private int handle(Exception exception) {
        return handler.handleExecutionException(exception, null, null);
    }

    /**
     * Builds a client error whose body is stored as UTF-8 bytes with its charset, so the handler
     * can read it back as text.
     */
    private static HttpClientErrorException status(HttpStatus status, String body) {
        return HttpClientErrorException.create(status, status.getReasonPhrase(), new HttpHeaders(),
                body.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    @Test
    void authenticationAndAuthorizationFailuresGiveHints() {
        assertThat(handle(status(HttpStatus.UNAUTHORIZED, ""))).isEqualTo(ExitCodes.API);
        assertThat(consoleWriter.errors).containsExactly(
                "Network request failed with status code: 401 UNAUTHORIZED",
                "Authentication Failed.",
                "Make sure auth-credentials config property is set correctly ('config set auth-credentials CREDENTIALS').");

        consoleWriter.errors.clear();
        assertThat(handle(status(HttpStatus.FORBIDDEN, ""))).isEqualTo(ExitCodes.API);
        assertThat(consoleWriter.errors).contains("Authorization Failed.");
    }

    @Test
    void otherClientErrorsShowTheErrorBody() {
        assertThat(handle(status(HttpStatus.BAD_REQUEST, "{\"detail\":\"Only SUCCESS builds\",\"code\":7}"))).isEqualTo(ExitCodes.API);
        assertThat(consoleWriter.errors).containsExactly("Only SUCCESS builds");

        // Clearing is required because singleElement fails if the BAD_REQUEST line is still in the
        // list.
        consoleWriter.errors.clear();
        assertThat(handle(status(HttpStatus.CONFLICT, "<html>busy</html>"))).isEqualTo(ExitCodes.API);
        // An HTML body is not echoed; the parser's error about the leading '<' is printed instead.
        assertThat(consoleWriter.errors).singleElement().asString().contains("Unexpected character ('<'");
    }

    @Test
    void validationAndOtherExceptionsHaveTheirOwnExitCodes() {
        assertThat(handle(new ParameterValidationException("Validation failed"))).isEqualTo(ExitCodes.USAGE);
        assertThat(handle(new IllegalStateException("URI is not absolute"))).isEqualTo(ExitCodes.SOFTWARE);
        // Both messages appear in call order because the list is not cleared between the two
        // calls.
        assertThat(consoleWriter.errors).containsExactly("Validation failed", "URI is not absolute");
    }
}
