/*
 * Names four OAuth flow kinds as enum constants; their lowercase names are exact-case for valueOf.
 */
package com.sap.cx.commercecloud.management.openapi.auth;

public enum OAuthFlow {
    accessCode, implicit, password, application
}
