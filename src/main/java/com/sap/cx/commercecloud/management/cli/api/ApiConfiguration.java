/*
 * Registers the three generated API clients as Spring beans. Each wraps its own ApiClient built by
 * ApiClientService, so server and credential settings are read when each bean is created.
 */
package com.sap.cx.commercecloud.management.cli.api;

import com.sap.cx.commercecloud.management.openapi.api.BuildApi;
import com.sap.cx.commercecloud.management.openapi.api.DeploymentApi;
import com.sap.cx.commercecloud.management.openapi.api.ServicePropertiesApi;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ApiConfiguration {
    
    private final ApiClientService apiClientService;
    
    /**
     * Constructor injection makes the service available before any bean method runs.
     */
    @Autowired
    public ApiConfiguration(ApiClientService apiClientService) {
        this.apiClientService = apiClientService;
    }
    
    @Bean
    public BuildApi buildApi() {
        return new BuildApi(apiClientService.create());
    }
    
    @Bean
    public DeploymentApi deploymentApi() {
        return new DeploymentApi(apiClientService.create());
    }

    @Bean
    public ServicePropertiesApi servicePropertiesApi() {
        return new ServicePropertiesApi(apiClientService.create());
    }
}
