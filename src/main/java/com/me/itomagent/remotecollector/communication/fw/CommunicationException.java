package com.me.itomagent.remotecollector.communication.fw;

public class CommunicationException extends Exception {

    /**
     * Creates a new instance of <code>CommunicationException</code> without
     * detail message.
     */
    public CommunicationException() {
    }

    /**
     * Constructs an instance of <code>CommunicationException</code> with the
     * specified detail message.
     *
     * @param str the detail message.
     */
    public CommunicationException(String str) {
        super(str);
    }
}
