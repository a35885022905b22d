/*
 * Holds the program name, used for the config folder and as the config file header.
 */
package com.sap.cx.commercecloud.management.cli.common;

public final class Constants {

    public static final String PROGRAM_NAME = "sapccm";

    private Constants() {
    }
}
