/*
 * Unchecked exception type that declares no fields, messages or constructors.
 */
package com.vmware.spring.security.exceptions;

public class MissingClientCertificateException extends RuntimeException {

}
