/*
 * Command and option names for the service-properties group. The command classes prepend two
 * dashes to the *_ARG values, so SUBSCRIPTION_ARG becomes the option --subscription-code, and
 * changing a value renames what users type.
 */
package com.sap.cx.commercecloud.management.cli.serviceproperties;

public final class ServicePropertiesConstants {

    private ServicePropertiesConstants() {
        // Do nothing
    }

    public static final String PRIMARY_COMMAND = "service-properties";
    public static final String GET_COMMAND = "get";
    public static final String PUT_COMMAND = "put";
    public static final String SUBSCRIPTION_ARG = "subscription-code";
    public static final String ENVIRONMENT_ARG = "environment-code";
    public static final String SERVICE_ARG = "service-code";
    public static final String SERVICE_PROPERTY_ARG = "property-service-code";
    public static final String SERVICE_PROPERTY_VALUE_ARG = "property-service-value";
}
