package com.me.itomagent.remotecollector.dataprocessors.object;

import com.adventnet.nfg.request.NFGServletComm;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleDataProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleRegistrationID;
import com.me.itomagent.remotecollector.datatransfer.handler.ModuleRegistryHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.fw.RemoteCollectorUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NPSConfigUpdator implements ModuleDataProcessorIfc {

    private static final Logger LOGGER = Logger.getLogger("rcout");
    private static NPSConfigUpdator instance = null;

    private NPSConfigUpdator() {
        try {
            ModuleRegistryHandler.registerForProcessing(ModuleRegistrationID.NPS_COFIG_DATA, this);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error while registering NPSConfigUpdator", e);
        }
    }

    public static synchronized NPSConfigUpdator getInstance() {
        if (instance == null) {
            instance = new NPSConfigUpdator();
        }
        return instance;
    }

    @Override
    public Properties processData(DataContainer dataContainer) throws Exception {
        updateConfig(dataContainer);
        return null;
    }

    @Override
    public DataContainer processOnDemandData(DataContainer dataContainer) throws Exception {
        updateConfig(dataContainer);
        return null;
    }

    private void updateConfig(DataContainer dc) {
        Object obj = dc.getObjectData();
        if (!(obj instanceof Properties)) {
            LOGGER.log(Level.WARNING, "NPSConfigUpdator :: received object is not Properties, ignored : {0}", obj == null ? null : obj.getClass().getName());
            return;
        }
        Properties props = (Properties) obj;
        LOGGER.log(Level.INFO, "NPSConfigUpdator :: packet sensor settings received : {0}", props);
        NFGServletComm.storeConfig(props);
        for (String key : props.stringPropertyNames()) {
            RemoteCollectorUtil.updateRCprop(key, props.getProperty(key));
        }
    }

    @Override
    public int getModuleID() {
        return ModuleRegistrationID.NPS_COFIG_DATA;
    }

    @Override
    public void shutDown() {
    }
}
