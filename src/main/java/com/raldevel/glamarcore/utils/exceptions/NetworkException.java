/*
 * Checked exception that carries only a message, with no cause attached.
 */
package com.raldevel.glamarcore.utils.exceptions;

public class NetworkException extends Exception{
    public NetworkException(String exception) {
        super(exception);
    }
}
