/*
 * Unchecked exception carrying a message and its cause; if it escapes a command or startup, it is
 * printed and the process ends with SOFTWARE.
 */
package com.sap.cx.commercecloud.management.cli.exception;

public class ProgramRuntimeException extends RuntimeException {

    static final long serialVersionUID = 3_391_323_673_478_609_094L;

    public ProgramRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
