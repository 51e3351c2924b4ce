package com.vmware.h4.api.error.exceptions;

/**
 * Thrown when a service that a login needs, such as SSO, has no settings.
 */
public class ServiceNotConfiguredException extends RuntimeException {
}
