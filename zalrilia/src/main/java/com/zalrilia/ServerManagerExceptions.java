/*
 * Each failure class is an inner, non-static subclass, so creating one needs an enclosing
 * ServerManagerExceptions instance. Each builds its message by joining a fixed text with its
 * argument, which callers can then report through getMessage.
 */
package com.zalrilia;

/**
 * The failures of one server manager, each made with {@code exceptions.new ...}.
 */
public class ServerManagerExceptions {

    public class GenericServerManagerException extends ServerManagerException {
        public GenericServerManagerException(String type, String message) {
            // For example, type "IOException" and message "refused" give the message "IOException:
            // refused".
            super(type + ": " + message);
        }
    }

    public class InvalidCredsException extends ServerManagerException {
        public InvalidCredsException() {
            super("Invalid username or password.");
        }
    }

    public class InvalidInputsException extends ServerManagerException {
        public InvalidInputsException(String name) {
            // For example, the name "server" gives "Missing or invalid input: server".
            super("Missing or invalid input: " + name);
        }
    }

    public class ServerStatusChangeFailedException extends ServerManagerException {
        public ServerStatusChangeFailedException(String command) {
            // The command word is inserted as a verb, so "start" gives "The server did not start."
            super("The server did not " + command + ".");
        }
    }

    public class InvalidServerInstanceException extends ServerManagerException {
        public InvalidServerInstanceException(String server) {
            super("Invalid server instance: " + server);
        }
    }
}
