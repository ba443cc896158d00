// Stand-in for the platform's API.
package com.ge.dspmicro.device.api.clientidentity;

/** The device's identity with its cloud. */
public interface IClientIdentity {
    boolean isEnrolled();

    boolean autoEnrollParamsDefined();

    void enrollCertificateBased() throws PredixCloudIdentityException;

    AuthMode getAuthMode();
}
