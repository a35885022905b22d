/*
 * Creates a fresh OpenAPI ApiClient on each call. The client points at the server URL stored in
 * the CLI configuration, or at the api-server property when none is stored, and carries the stored
 * credentials in the form the auth-type property selects.
 */
package com.sap.cx.commercecloud.management.cli.api;

import com.sap.cx.commercecloud.management.cli.config.ConfigFacade;
import com.sap.cx.commercecloud.management.cli.config.ConfigProperties;
import com.sap.cx.commercecloud.management.openapi.ApiClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ApiClientService {

    @Value("${api-server:}")
    private String propertiesServerUrl;

    @Value("${auth-type:}")
    private String authType;

    @Autowired
    private ConfigFacade configFacade;

    public ApiClient create() {
        ApiClient apiClient = new ApiClient();

        String configServerUrl = configFacade.get(ConfigProperties.CPAPI_SERVER);
        // Only a null config value falls back to the property value.
        String apiServerUrl = configServerUrl == null ? propertiesServerUrl : configServerUrl;
        apiClient.setBasePath(apiServerUrl);

        String authCredentials = configFacade.get(ConfigProperties.AUTH_CREDENTIALS);
        if (authCredentials != null) {
            // Credentials are attached only for the exact values Bearer or Basic; any other auth
            // type adds no authorization to the client.
            if ("Bearer".equals(authType)) {
                apiClient.setAccessToken(authCredentials);
            } else if ("Basic".equals(authType)) {
                apiClient.addDefaultHeader("Authorization", authType + " " + authCredentials);
            }
        }

        return apiClient;
    }


}
