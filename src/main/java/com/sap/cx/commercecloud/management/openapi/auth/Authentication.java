package com.sap.cx.commercecloud.management.openapi.auth;

import org.springframework.http.HttpHeaders;
import org.springframework.util.MultiValueMap;

/**
 * Interface that provides means for applying passed authentication parameters to organize authorization with CX CC Management REST API.
 */
public interface Authentication {
    
    /**
     * Apply information that is necessary for proper authorization to provided parameters objects
     */
    void applyToParams(final MultiValueMap<String, String> queryParams, final HttpHeaders headerParams, final MultiValueMap<String, String> cookieParams);
    
}
