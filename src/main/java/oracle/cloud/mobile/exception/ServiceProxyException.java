/*
 * A checked exception that carries only a message, with no cause attached.
 */
package oracle.cloud.mobile.exception;

/**
 * Thrown when a call to the mobile backend or one of its services can't be carried out.
 */
public class ServiceProxyException extends Exception {

    public ServiceProxyException(String message) {
        super(message);
    }
}
