package com.me.itomagent.remotecollector.dataprocessors.object;

import com.me.itomagent.remotecollector.datatransfer.fw.DataPriorityID;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleDataProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleRegistrationID;
import com.me.itomagent.remotecollector.datatransfer.handler.ModuleRegistryHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.fw.ObjectHolder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DiscoveryProcessingHandler implements ModuleDataProcessorIfc {

    private static final Logger LOGGER = Logger.getLogger("rcout");
    private static final int TIMEOUT_MS = 3000;
    private static DiscoveryProcessingHandler instance = null;

    private DiscoveryProcessingHandler() {
        try {
            ModuleRegistryHandler.registerForProcessing(ModuleRegistrationID.DISCOEVRY_REQUEST, this);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while registering DiscoveryProcessingHandler", e);
        }
    }

    public static synchronized DiscoveryProcessingHandler getInstance() {
        if (instance == null) {
            instance = new DiscoveryProcessingHandler();
        }
        return instance;
    }

    @Override
    public Properties processData(DataContainer dataContainer) throws Exception {
        discover(dataContainer, DataPriorityID.HIGHPRIORITY);
        return null;
    }

    @Override
    public DataContainer processOnDemandData(DataContainer dataContainer) throws Exception {
        discover(dataContainer, DataPriorityID.SEND_IMMEDIATE_WITHOUT_STORE);
        return null;
    }

    private void discover(DataContainer dc, int priority) {
        Object obj = dc.getObjectData();
        if (!(obj instanceof List)) {
            LOGGER.log(Level.WARNING, "DiscoveryProcessingHandler :: request {0} does not hold a list of hosts, ignored", dc.getRequestType());
            return;
        }
        Map<String, Properties> result = new LinkedHashMap<>();
        for (Object hostObj : (List) obj) {
            if (hostObj == null || String.valueOf(hostObj).trim().isEmpty()) {
                continue;
            }
            String host = String.valueOf(hostObj).trim();
            result.put(host, discoverHost(host));
        }
        try {
            LOGGER.log(Level.INFO, "DiscoveryProcessingHandler :: sending discovery result {0}", result);
            ObjectHolder.getServerCommAPI().sendData(result, ModuleRegistrationID.DISCOEVRY_REQUEST, priority, dc.getUniqueIdentifier(), "DISCOVERY_RESULT", "DISCOVERY", dc.getUserProperties());
        } catch (Exception e) {
            Logger.getLogger("rcerr").log(Level.SEVERE, "DiscoveryProcessingHandler :: error while sending discovery result", e);
        }
    }

    private Properties discoverHost(String host) {
        Properties props = new Properties();
        props.setProperty("hostName", host);
        props.setProperty("ipAddress", "");
        props.setProperty("dnsName", "");
        props.setProperty("reachable", "false");
        try {
            InetAddress address = InetAddress.getByName(host);
            props.setProperty("ipAddress", address.getHostAddress());
            props.setProperty("dnsName", address.getCanonicalHostName());
            props.setProperty("reachable", String.valueOf(address.isReachable(TIMEOUT_MS)));
        } catch (UnknownHostException e) {
            LOGGER.log(Level.INFO, "DiscoveryProcessingHandler :: {0} does not resolve", host);
        } catch (IOException e) {
            LOGGER.log(Level.INFO, "DiscoveryProcessingHandler :: " + host + " does not answer : " + e.getMessage());
        }
        return props;
    }

    @Override
    public int getModuleID() {
        return ModuleRegistrationID.DISCOEVRY_REQUEST;
    }

    @Override
    public void shutDown() {
    }
}
