/*
 * Filter set on each log file handler; it drops records whose raw message is null or contains
 * credential-like words.
 */
package com.me.itomagent.remotecollector.log;

import java.util.logging.Filter;
import java.util.logging.LogRecord;

public class LogFilter implements Filter {

    @Override
    public boolean isLoggable(LogRecord record) {
        String message = record.getMessage();
        
        if (message == null) {
            return false;
        }
        
        // Only password and username are matched case-insensitively; the other words must match
        // their case exactly.
        return !((message.toLowerCase().contains("password") ||
                 message.toLowerCase().contains("username") ||
                 message.contains("unwanted") ||
                 message.contains("community") ||
                 message.contains("authPwd") ||
                 message.contains("privPwd")));
    }
}
