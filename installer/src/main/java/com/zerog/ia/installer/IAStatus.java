package com.zerog.ia.installer;

import java.util.Vector;

/**
 * One line of the install log: what was done, to which destination, with the messages and the
 * highest status code added to it (97 an error, 99 a skipped file).
 */
public class IAStatus {

    private final String description;
    private String destinationPath;
    private String destinationName;
    private final Vector<String> messages = new Vector<>();
    private int status;

    public IAStatus(String description) {
        this.description = description;
    }

    public void setDestinationPath(String destinationPath) {
        this.destinationPath = destinationPath;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    public void appendStatus(int code) {
        status = Math.max(status, code);
    }

    public void appendStatus(String message, int code) {
        messages.addElement(message);
        appendStatus(code);
    }

    public String toString() {
        return description + (status == 0 ? "" : " [" + status + "] " + String.join("; ", messages));
    }
}
