/*
 * Holds the deployment status strings that the facade and the create command compare, using
 * equals, against statuses reported by the server.
 */
package com.sap.cx.commercecloud.management.cli.deployment;

public final class DeploymentStatus {
    public static final String SCHEDULED = "SCHEDULED";
    public static final String DEPLOYING = "DEPLOYING";
    public static final String DEPLOYED = "DEPLOYED";
    public static final String UNDEPLOYED = "UNDEPLOYED";
    public static final String FAIL = "FAIL";

    private DeploymentStatus() {
    }
}
