/*
 * Passes service-property reads and writes from the commands to the generated ServicePropertiesApi
 * client, letting RestClientException and its subclasses propagate to the caller. For a put, it
 * builds the request body with the property code as the key and the argument value after escape
 * expansion.
 */
package com.sap.cx.commercecloud.management.cli.serviceproperties;

import com.sap.cx.commercecloud.management.openapi.api.ServicePropertiesApi;
import com.sap.cx.commercecloud.management.openapi.model.ServicePropertyDTO;

import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;

@Component
public class ServicePropertiesFacade {

    private final ServicePropertiesApi api;

    public ServicePropertiesFacade(ServicePropertiesApi api) {
        this.api = api;
    }

    public ServicePropertyDTO getProperty(
        String subscriptionCode,
        String environmentCode,
        String serviceCode,
        String servicePropertyCode
    ) throws RestClientException {
        return api.getProperty(subscriptionCode, environmentCode, serviceCode, servicePropertyCode);
    }

    public ServicePropertyDTO putProperty(final String subscriptionCode, final String environmentCode, final String serviceCode, final String servicePropertyCode, final String servicePropertyValue)
            throws RestClientException {
        final String sanitizedValue = sanitizeValue(servicePropertyValue);
        final ServicePropertyDTO dto = new ServicePropertyDTO().key(servicePropertyCode).value(sanitizedValue);
        return api.putProperty(subscriptionCode, environmentCode, serviceCode, servicePropertyCode, dto);
    }

    private String sanitizeValue(String servicePropertyValue) {
        // A plain text replace, not a regex: each backslash-n pair becomes a newline, so the
        // argument a\nb is sent as two lines; a null value would throw NullPointerException.
        return servicePropertyValue.replace("\\n", "\n");
    }
}
