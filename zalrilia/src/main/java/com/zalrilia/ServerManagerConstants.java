/*
 * Holds shared string keys only, with no behaviour. The tests' forms send command=start and
 * command=stop, the values of STARTSERVER and STOPSERVER.
 */
package com.zalrilia;

/**
 * The request parameter names and the command words of the server manager.
 */
public final class ServerManagerConstants {

    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String COMMAND = "command";
    public static final String HOST = "host";
    public static final String PORT = "port";
    public static final String SERVER = "server";
    public static final String SERVICENAME = "servicename";

    public static final String STARTSERVER = "start";
    public static final String STOPSERVER = "stop";

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private ServerManagerConstants() {
    }
}
