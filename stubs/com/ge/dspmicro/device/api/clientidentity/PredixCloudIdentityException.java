// Stand-in for the platform's API.
package com.ge.dspmicro.device.api.clientidentity;

/** Thrown when the device's identity cannot be established. */
public class PredixCloudIdentityException extends Exception {
    public PredixCloudIdentityException(String message) {
        super(message);
    }
}
