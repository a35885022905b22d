/*
 * Keys stored in the config file; an option named --KEY gets its default from the matching key.
 */
package com.sap.cx.commercecloud.management.cli.config;

public final class ConfigProperties {

    public static final String AUTH_CREDENTIALS = "auth-credentials";
    public static final String SUBSCRIPTION_CODE = "subscription-code";
    public static final String OUTPUT = "output";
    public static final String CPAPI_SERVER = "cpapi-server";

    private ConfigProperties() {
    }
}
