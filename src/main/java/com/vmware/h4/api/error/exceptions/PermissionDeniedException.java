package com.vmware.h4.api.error.exceptions;

/**
 * Thrown when the current security context holds no authentication.
 */
public class PermissionDeniedException extends RuntimeException {
}
