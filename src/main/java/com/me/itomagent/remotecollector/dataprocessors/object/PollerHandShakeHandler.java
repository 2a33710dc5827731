/*
 * Sends a handshake request built by the poller's request handler to the Main Server, hands the
 * reply to the session and waits for that reply to be processed. The constructor registers the
 * handler under ID_REQUEST. performHandShake uses the shared ServerSessionHandler flags
 * handshake_over and main_server_status to learn when processing finished and whether it
 * succeeded.
 */
package com.me.itomagent.remotecollector.dataprocessors.object;

import com.me.itomagent.remotecollector.datatransfer.fw.DataPriorityID;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleRegistrationID;
import com.me.itomagent.remotecollector.datatransfer.handler.ModuleRegistryHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainerUtil;
import com.me.itomagent.remotecollector.datatransfer.sessions.ServerSession;
import com.me.itomagent.remotecollector.datatransfer.sessions.ServerSessionHandler;
import com.me.itomagent.remotecollector.fw.ObjectHolder;
import com.me.itomagent.remotecollector.log.LogManager;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PollerHandShakeHandler {
    private Logger logger = LogManager.getInstance().getLogger("rcout");
    private RCHandShakeRequestHandler handShakeRequestHandler = null;
    private ServerSession session = null;

    public PollerHandShakeHandler(ServerSession session) {
        handShakeRequestHandler = ObjectHolder.getPollerHandShakeRequestHandler();
        try {
            // Any exception from registration is swallowed, so construction still succeeds and the
            // session is stored.
            ModuleRegistryHandler.registerForProcessing(ModuleRegistrationID.ID_REQUEST, handShakeRequestHandler);
        } catch (Exception e) {
            ;
        }
        this.session = session;
    }

    public boolean performHandShake() throws Exception {
        if (handShakeRequestHandler == null) {
            logger.log(Level.INFO, "IDRequestHandler is Null"); 
        }
        Object requestData = handShakeRequestHandler.formHandShakeRequest();
        DataContainer dataToBeSend = DataContainerUtil.getDataContainer(requestData, "ID_REQUEST", "HANDSHAKE", "FRAMEWORK");
        dataToBeSend.setDataPriority(DataPriorityID.SEND_IMMEDIATE_WITHOUT_STORE);
        // The notification type matches the ID the request handler was registered under.
        dataToBeSend.setNotificationType(ModuleRegistrationID.ID_REQUEST);
        dataToBeSend.setSensorID(ObjectHolder.getServerCommAPI().getSensorID());
        // The flag is cleared before sending, so the wait below ends only when processing of this
        // reply sets it again.
        ServerSessionHandler.handshake_over = false;
        DataContainer receivedData = ServerSession.commIfc.writeObject(dataToBeSend);
        if (receivedData == null) {
            logger.log(Level.INFO, "Received Data is Null"); 
            return false;
        }
        this.session.publish(receivedData);
        // Polls once a second up to 60 times, about a minute, and stops early when handshake_over
        // turns true.
        for(int counter=0;(!ServerSessionHandler.handshake_over) && counter<60;counter++) Thread.sleep(1000);
        // This is checked even after a timeout, so success depends only on main_server_status
        // having been set true.
        if(!ServerSessionHandler.main_server_status)
        {
            throw new Exception("Error occurred while loading PollerHandShakeHandler");
        }
        
        return true;
    }
}
