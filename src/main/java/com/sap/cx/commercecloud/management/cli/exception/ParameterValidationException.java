/*
 * Checked exception for an invalid command parameter; the execution exception handler prints its
 * message and exits with USAGE.
 */
package com.sap.cx.commercecloud.management.cli.exception;

public class ParameterValidationException extends Exception {

    static final long serialVersionUID = 6_474_691_144_309_090_781L;

    public ParameterValidationException(String message) {
        super(message);
    }
}
