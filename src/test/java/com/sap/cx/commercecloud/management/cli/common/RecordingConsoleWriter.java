/*
 * ConsoleWriter for tests that appends each message and error to a public list instead of printing
 * it, so tests can assert exact lines and their order; output sent through getOut() still prints.
 */
package com.sap.cx.commercecloud.management.cli.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the lines printed through it, for the tests.
 */
public class RecordingConsoleWriter extends ConsoleWriter {

    public final List<String> messages = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();

    @Override
    public void printMessage(String message) {
        messages.add(message);
    }

    @Override
    public void printError(String message) {
        errors.add(message);
    }
}
