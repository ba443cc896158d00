// Stand-in for the platform's API.
package com.ge.dspmicro.device.api.clientidentity;

/** How the device authenticates with its cloud. */
public enum AuthMode {
    JWT, CLIENT_CREDENTIALS
}
