/*
 * Process exit codes: OKAY for success, SOFTWARE for unexpected errors, USAGE for invalid input
 * and API for failed service calls.
 */
package com.sap.cx.commercecloud.management.cli.exception;

public final class ExitCodes {
    private ExitCodes() {
    }

    public static final int OKAY = 0;
    public static final int SOFTWARE = 1;
    public static final int USAGE = 2;
    public static final int API = 10;
    public static final int FAILURE = 11;
}
