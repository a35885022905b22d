/*
 * Collects help and validation texts shared by command options, so the same wording appears
 * wherever a code or flag is described.
 */
package com.sap.cx.commercecloud.management.cli.common;

public final class Descriptions {

    /**
     * The key named here is the same as ConfigProperties.SUBSCRIPTION_CODE, so the command shown
     * is the one that stores it.
     */
    public static final String SUBSCRIPTION_CODE = "Code of subscription. You can configure the default subscription using 'config set subscription-code CODE'";
    public static final String NO_WAIT = "Do not wait for the long-running operation to finish.";
    public static final String EMPTY_VALUE_VALIDATION_MESSAGE = "Should not be empty";
    public static final String DEPLOYMENT_CODE = "Code of deployment";
    public static final String BUILD_CODE = "Code of build";
    public static final String ENVIRONMENT_CODE = "Code of environment";
    public static final String SERVICE_CODE = "Code of service created in an environment";
    /**
     * Reading allows initialpassword, but the text for writing lists only customer-properties, so
     * keep the two texts distinct.
     */
    public static final String SERVICE_PROPERTY_CODE = "Code of a property into a service. Can be 'customer-properties' or 'initialpassword'";
    public static final String SERVICE_PROPERTY_CODE_TO_PUT = "Code of a property into a service. Can be 'customer-properties'";
    public static final String SERVICE_PROPERTY_VALUE = "Value for the property";

    private Descriptions() {
    }
}
