/*
 * Keeps one lazily created instance that caches a ServerCommIfc per server name and port, keyed as
 * "name:port". The first request for a pair takes an implementation from ObjectHolder, initializes
 * it with getServerProps plus ServerName and ServerPort, and checks the web server connection. It
 * is cached only if both steps return normally, and later requests get the cached object.
 */
package com.me.itomagent.remotecollector.datatransfer.sessions;

import com.me.itomagent.remotecollector.communication.fw.CommunicationException;
import com.me.itomagent.remotecollector.communication.fw.ServerCommIfc;
import com.me.itomagent.remotecollector.fw.ObjectHolder;

import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class ServerCommunicationHandler {
    private static ServerCommunicationHandler instance = null;
    public static boolean connected = false;
    private final ConcurrentHashMap<String, ServerCommIfc> serverCommMap = new ConcurrentHashMap<>();

    private ServerCommunicationHandler() {
    }

    public static synchronized ServerCommunicationHandler getInstance() {
        if (instance == null) {
            instance = new ServerCommunicationHandler();
        }
        return instance;
    }

    private String getServerKey(String serverName, int serverPort) {
        return serverName +":"+serverPort;
    }

    /**
     * Synchronized, so two threads asking for the same new pair cannot both set it up. An
     * exception during setup leaves the pair uncached, and the next call tries again.
     */
    public synchronized ServerCommIfc getServerComm(String serverName, int serverPort) throws CommunicationException {

        String key = getServerKey(serverName,serverPort);
        if(!serverCommMap.containsKey(key))
        {
            ServerCommIfc serverComm = ObjectHolder.getServerCommImpl();
            Properties prop = ObjectHolder.getServerCommAPI().getServerProps();
            prop.setProperty("ServerName", serverName);
            prop.setProperty("ServerPort", ""+serverPort);
            serverComm.initialize(prop);
            serverComm.checkWebServerConnection();
            serverCommMap.put(key,serverComm);
        }

        return serverCommMap.get(key);
    }
}
