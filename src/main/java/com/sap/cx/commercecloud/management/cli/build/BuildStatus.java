/*
 * Holds the build status strings that the facade and commands compare against API responses; the
 * private constructor keeps the class from being instantiated.
 */
package com.sap.cx.commercecloud.management.cli.build;

public final class BuildStatus {
    public static final String UNKNOWN = "UNKNOWN";
    public static final String SCHEDULED = "SCHEDULED";
    public static final String BUILDING = "BUILDING";
    public static final String SUCCESS = "SUCCESS";
    public static final String FAIL = "FAIL";
    public static final String DELETED = "DELETED";

    private BuildStatus() {}
}
