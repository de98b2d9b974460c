package com.zalrilia;

/**
 * A request the server manager could not carry out.
 */
public class ServerManagerException extends Exception {

    public ServerManagerException(String message) {
        super(message);
    }
}
