package com.calveria.android.data;

/**
 * Settings of the SDK's connection. baseUrl is the backend's address, where the endpoint
 * discovery is asked; the requests then go to the endpoint it answers.
 */
public class ShieldOptions {
    private final String baseUrl;

    public ShieldOptions(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
