/*
 * Builds the remote collector's pluggable components by reflection, from the class names that
 * ObjectClassesParser reads when this class initialises. Each getter looks up a fixed logical
 * name, instantiates it through instanceCreator, stores the result in a static field and returns
 * it. A new instance is made on every call. For the handshake handler and ServerCommImpl, a
 * missing or mistyped class stops the JVM, while ServerCommAPI falls back to its own no-argument
 * constructor.
 */
package com.me.itomagent.remotecollector.fw;

import com.me.itomagent.remotecollector.communication.fw.ServerCommIfc;
import com.me.itomagent.remotecollector.dataprocessors.object.RCHandShakeRequestHandler;
import com.me.itomagent.remotecollector.datatransfer.sessions.ServerCommAPI;
import com.me.itomagent.remotecollector.log.LogManager;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ObjectHolder {

    private static ServerCommAPI serverCommAPI = null;
    private static RCHandShakeRequestHandler rcHandShake = null;
    private static ServerCommIfc serverCommImpl = null;

    private static final Logger REMOTE_COLLECTOR_OUT = LogManager.getInstance().getLogger("rcout");
    private static final Logger REMOTE_COLLECTOR_ERR = LogManager.getInstance().getLogger("rcerr");

    private static ObjectClassesParser classParsers;

    static {
        // If the file cannot be read, classParsers stays null. Each getter then throws
        // NullPointerException at its lookup, which sits before its try block, so the exception
        // reaches the caller instead of exiting or falling back.
        try {
            classParsers = new ObjectClassesParser();
        } catch (IOException e) {
            REMOTE_COLLECTOR_ERR.log(Level.SEVERE, "Error loading distributed classes config", e);
        }
    }

    public static RCHandShakeRequestHandler getPollerHandShakeRequestHandler() {
        Map<String, Object> classDetails = classParsers.getClassDetails("RCIDRequestHandler");
        try {
            REMOTE_COLLECTOR_OUT.log(Level.INFO, "RCIDRequestHandler loaded from config: {0}", classDetails);
            Object instance = instanceCreator(classDetails);
            // A null from instanceCreator also fails this instanceof test, so a bad config entry
            // ends in System.exit(1), not in a null return.
            if (instance instanceof RCHandShakeRequestHandler) {
                rcHandShake = (RCHandShakeRequestHandler) instance;
            } else {
                REMOTE_COLLECTOR_ERR.log(Level.SEVERE, "RCIDRequestHandler is missing or invalid.");
                System.exit(1);
            }
        } catch (Exception e) {
            REMOTE_COLLECTOR_ERR.log(Level.SEVERE, "Error instantiating RCIDRequestHandler", e);
            System.exit(1);
        }
        return rcHandShake;
    }

    public static ServerCommAPI getServerCommAPI() {
        Map<String, Object> classDetails = classParsers.getClassDetails("ServerCommAPI");
        try {
            Object instance = instanceCreator(classDetails);
            if (instance instanceof ServerCommAPI) {
                serverCommAPI = (ServerCommAPI) instance;
            }
            // Checks the field, not the new instance. After a failed lookup, a ServerCommAPI made
            // by an earlier call is returned again, and only the first call falls back to a fresh
            // default.
            if (serverCommAPI == null) {
                serverCommAPI = ServerCommAPI.class.getDeclaredConstructor().newInstance();
            }
        } catch (Exception e) {
            REMOTE_COLLECTOR_ERR.log(Level.SEVERE, "Error instantiating ServerCommAPI", e);
        }
        return serverCommAPI;
    }

    public static ServerCommIfc getServerCommImpl() {
        Map<String, Object> classDetails = classParsers.getClassDetails("ServerCommImpl");
        try {
            REMOTE_COLLECTOR_OUT.log(Level.INFO, "ServerCommImpl loaded from config: {0}", classDetails);
            Object instance = instanceCreator(classDetails);
            // As with the handshake handler, any result that is not a ServerCommIfc, including
            // null, exits with status 1.
            if (instance instanceof ServerCommIfc) {
                serverCommImpl = (ServerCommIfc) instance;
            } else {
                REMOTE_COLLECTOR_ERR.log(Level.SEVERE, "ServerCommImpl is missing or invalid.");
                System.exit(1);
            }
        } catch (Exception e) {
            REMOTE_COLLECTOR_ERR.log(Level.SEVERE, "Error instantiating ServerCommImpl", e);
            System.exit(1);
        }
        return serverCommImpl;
    }

    /**
     * Returns null for an absent entry, and also on any reflection failure, which it logs.
     */
    private static Object instanceCreator(Map<String, Object> classDetails) {
        try {
            if (classDetails == null || !classDetails.containsKey("CLASSNAME")) {
                return null;
            }
            String className = (String) classDetails.get("CLASSNAME");
            Class<?> clazz = Class.forName(className);
            if (classDetails.containsKey("ARGS")) {
                String[] args = (String[]) classDetails.get("ARGS");
                Constructor<?> constructor = clazz.getConstructor(String[].class);
                // The array is cast to Object so reflection passes it as the single String[]
                // argument instead of spreading it as varargs. When ARGS is present, only a public
                // String[] constructor is looked up.
                return constructor.newInstance((Object) args);
            } else {
                return clazz.getDeclaredConstructor().newInstance();
            }
        } catch (Exception e) {
            REMOTE_COLLECTOR_ERR.log(Level.SEVERE, "Error creating instance from classDetails: " + classDetails, e);
            return null;
        }
    }
}
