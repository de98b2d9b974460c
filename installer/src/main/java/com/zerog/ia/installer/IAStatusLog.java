package com.zerog.ia.installer;

import java.util.Vector;

/**
 * The install log: every status added during the install, in order.
 */
public class IAStatusLog {

    private static final IAStatusLog instance = new IAStatusLog();

    private final Vector<IAStatus> statuses = new Vector<>();

    public static IAStatusLog getInstance() {
        return instance;
    }

    public void addStatus(IAStatus status) {
        statuses.addElement(status);
    }

    /** The log text, one status a line. */
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (IAStatus status : statuses) {
            text.append(status).append(System.lineSeparator());
        }
        return text.toString();
    }
}
