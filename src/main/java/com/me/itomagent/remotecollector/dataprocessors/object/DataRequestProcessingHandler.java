/*
 * Keeps the local device cache and poll scheduler in step with device data sent from the server,
 * and answers on-demand requests for status updates, pings and traceroutes. Creating the singleton
 * registers it for DEVICEPROPS_REQUEST and then sends a startup-data request through the server
 * communication API, so the first getInstance call starts the initial load. processData and
 * processOnDemandData both dispatch on the container's request type and share the device cases,
 * with loadDeviceCache deciding whether DeviceStartUpData starts the scheduler. Only
 * processOnDemandData handles UPDATESTATUS, PINGDEVICE and TRACEROUTE, and it sends their results
 * back at immediate, unstored priority. Errors in either method are logged and rethrown as
 * RuntimeException.
 */
package com.me.itomagent.remotecollector.dataprocessors.object;

import com.manageengine.itom.DeviceMetricsDiscovery.HardwareSensorUtil;
import com.manageengine.itom.discovery.discoveryFilter.UPSXmlParser;
import com.manageengine.itom.statuspoll.OpManagerPingHandler;
import com.me.itomagent.cache.DeviceCacheHandler;
import com.me.itomagent.minipoller.poll.SpollDataCollector;
import com.me.itomagent.minipoller.poll.SpollScheduleHandler;
import com.me.itomagent.remotecollector.datatransfer.fw.DataPriorityID;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleDataProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleRegistrationID;
import com.me.itomagent.remotecollector.datatransfer.handler.ModuleRegistryHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.fw.ObjectHolder;
import com.me.itomagent.remotecollector.log.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class DataRequestProcessingHandler  implements ModuleDataProcessorIfc{
    private static DataRequestProcessingHandler handler=null;
    private static final Logger LOGGER = LogManager.getInstance().getLogger("rcout");
    
    /**
     * Registration runs before the startup request, and a registration failure aborts construction
     * before anything is sent. Either failure propagates out of getInstance as RuntimeException,
     * and handler stays null, so a later call tries again.
     */
    private DataRequestProcessingHandler(){
        try {
            ModuleRegistryHandler.registerForProcessing(ModuleRegistrationID.DEVICEPROPS_REQUEST, this);
        } catch (Exception e) {
            LOGGER.severe("Error while registering DataRequestProcessingHandler: " + e.getMessage());
            throw new RuntimeException(e);
        }
        this.requestDataFromPoller();
        
    }
    
    private void requestDataFromPoller() {
        try {
            // Sends an empty Properties payload at high priority, identified only by the module ID
            // and the DEVICEPROPS_REQUEST, STARTUPDATA and TOPOLOGY tags.
            ObjectHolder.getServerCommAPI().sendData(new Properties(), ModuleRegistrationID.DEVICEPROPS_REQUEST, DataPriorityID.HIGHPRIORITY, "DEVICEPROPS_REQUEST", "STARTUPDATA", "TOPOLOGY");
        } catch (Exception e) {
            LOGGER.severe("Error while requesting data from poller: " + e.getMessage());
            throw new RuntimeException(e);            
        }
    }
    
    public static DataRequestProcessingHandler getInstance(){
        if(handler==null){
            handler=new DataRequestProcessingHandler();
        }
        return handler;
    }

    /**
     * Returns null in every case. A null payload is ignored before the switch, and unknown request
     * types fall through with no action.
     */
    @Override
    public Properties processData(DataContainer dataContainer) {
        try {
            if(dataContainer.getObjectData()==null){
                LOGGER.info("Received null object data in DataRequestProcessingHandler");
                return null;
            }
            LOGGER.fine("Processing data in DataRequestProcessingHandler for request type: " + dataContainer.getRequestType());
            switch (dataContainer.getRequestType()) {
                //for scheduler
                case "DeviceStartUpData":
                    // The scheduler starts only when the cache loaded; a null, non-Map or empty
                    // payload, or a load error, leaves it unstarted.
                    if(!loadDeviceCache(dataContainer)){
                        LOGGER.info("Device cache could not be loaded, skipping scheduler start.");
                        break;
                    }else{
                        SpollScheduleHandler.getInstance().startScheduler();//starting scheduler on first
                    }
                    break;
                case "DeviceAdded":         
                    // The payload map is cached whole, and its keys, expected to be Strings,
                    // become the device list handed to the scheduler.
                    Map devMap=(Map)dataContainer.getObjectData();
                    //poll data added ,add in scheduler
                    DeviceCacheHandler.getInstance().loadDeviceDetails(devMap);
                    List<String> keyList=new ArrayList<>(devMap.keySet());
                    SpollScheduleHandler.getInstance().addDevicesToScheduler(keyList);
                    break;
                case "DevicePropUpdated":
                    //Prop directly updated no need to act
                    DeviceCacheHandler.getInstance().updateDeviceDetails((Map)dataContainer.getObjectData());
                    break;
                case "DeviceDeleted":
                    List<Long>tobeDeleted=(List<Long>)dataContainer.getObjectData();
                    LOGGER.fine("Processing device deletion for devices: " + tobeDeleted);
                    // Cache entries are removed first, then scheduler entries, for the same list
                    // of IDs.
                    DeviceCacheHandler.getInstance().removeDevices(tobeDeleted);
                    SpollScheduleHandler.getInstance().removeDevicesFromScheduler(tobeDeleted);
                    break;
                case "UPSData": 
                    List<HashMap> upsData=(List<HashMap>)dataContainer.getObjectData();
                    // The payload list must hold at least two maps, with index 0 as the monitors
                    // table and index 1 as the default properties. A shorter list throws and is
                    // rethrown as RuntimeException.
                    UPSXmlParser.getInstance().setMonitorsTable(upsData.get(0));
                    UPSXmlParser.getInstance().setDefaultProperties(upsData.get(1));
            }
        } catch (Exception e) {
            // Any failure, including a ClassCastException from a payload of the wrong type, is
            // logged and rethrown wrapped, so the caller sees it.
            LOGGER.severe("DataRequestProcessingHandler:: Error while processing data: " + e.getMessage());
            throw new RuntimeException(e);
        }
        return null;
    }
    /**
     * Returns false for a null or non-Map payload, an empty map, or any exception, and true
     * otherwise. The globalHardwareProp entry is removed from the container's own map before
     * loading, so it is never cached as a device. For example, {globalHardwareProp=P, 101=D} sets
     * P globally and loads only {101=D}. A map holding only that entry sets the hardware
     * properties, loads no devices and still returns true.
     */
    private boolean loadDeviceCache(DataContainer dataContainer){
        try {
            if(dataContainer.getObjectData()==null || !(dataContainer.getObjectData() instanceof Map)){
                LOGGER.info("Received null or invalid object data in loadDeviceCache");
                return false;
            }
            Map devMap=(Map)dataContainer.getObjectData();
            if(devMap==null || devMap.isEmpty()){
                LOGGER.info("Device map is null or empty in loadDeviceCache");
                return false;
            }
            Properties hardwareProps=(Properties)devMap.remove("globalHardwareProp");
            if(hardwareProps!=null){
                LOGGER.fine("Loading global hardware properties in loadDeviceCache");
                HardwareSensorUtil.setGlobalHardwareProp(hardwareProps);
            }
            if(!devMap.isEmpty()){
                LOGGER.fine("Loading device details in loadDeviceCache");
                DeviceCacheHandler.getInstance().loadDeviceDetails(devMap);
            }
           
        } catch (Exception e) {
            LOGGER.severe("Error while loading device cache: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public DataContainer processOnDemandData(DataContainer dataContainer) {
        try {
            if(dataContainer.getObjectData()==null){
                LOGGER.info("Received null object data in processOnDemandData");
                return null;
            }
            LOGGER.fine("Processing on-demand data in DataRequestProcessingHandler for request type: " + dataContainer.getRequestType());
            switch (dataContainer.getRequestType()) {
                //for scheduler
                case "DeviceStartUpData":
                    if(!loadDeviceCache(dataContainer)){
                        LOGGER.info("Device cache could not be loaded, skipping scheduler start.");
                        break;
                    }else{
                        SpollScheduleHandler.getInstance().startScheduler();//starting scheduler on first
                    }
                    break;
                case "DeviceAdded":         
                    Map devMap=(Map)dataContainer.getObjectData();
                    //poll data added ,add in scheduler
                    DeviceCacheHandler.getInstance().loadDeviceDetails(devMap);
                    List<String> keyList=new ArrayList<>(devMap.keySet());
                    SpollScheduleHandler.getInstance().addDevicesToScheduler(keyList);
                    break;
                case "DevicePropUpdated":
                    //Prop directly updated no need to act
                    DeviceCacheHandler.getInstance().updateDeviceDetails((Map)dataContainer.getObjectData());
                    break;
                case "DeviceDeleted":
                    List<Long>tobeDeleted=(List<Long>)dataContainer.getObjectData();
                    LOGGER.fine("Removing devices from cache and scheduler: " + tobeDeleted);
                    DeviceCacheHandler.getInstance().removeDevices(tobeDeleted);
                    SpollScheduleHandler.getInstance().removeDevicesFromScheduler(tobeDeleted);
                    break;
                case "UPSData": 
                    List<HashMap> upsData=(List<HashMap>)dataContainer.getObjectData();
                    UPSXmlParser.getInstance().setMonitorsTable(upsData.get(0));
                    UPSXmlParser.getInstance().setDefaultProperties(upsData.get(1));
                    break;
                //for scheduler ends here
                case "UPDATESTATUS":
                     // The payload is a single Long object ID; the container's user properties are
                     // passed along unchanged.
                     Long moid=(Long)dataContainer.getObjectData();
                     Properties userProps=dataContainer.getUserProperties();
                     LOGGER.fine("Updating device status for moid: " + moid);
                     SpollDataCollector.getInstance().updateDeviceStatus(moid,userProps);
                    break;
                case "PINGDEVICE":
                     List deviceList=(List)dataContainer.getObjectData();
                     userProps=dataContainer.getUserProperties();
                     // An empty or null host list returns before anything is sent; otherwise the
                     // map is sent even if every entry was blank and skipped.
                     if(deviceList==null || deviceList.isEmpty()){
                         return null;
                     }
                     String output=null;
                      Map dataMap=new HashMap();
                     for(String hostName :(List<String>)deviceList){
                         if(hostName==null || hostName.isEmpty()){
                             continue;
                         }
                         output=OpManagerPingHandler.getPingResultFromSnapShotPage(hostName);
                         // Results are keyed by host name, so a repeated host keeps only its last
                         // ping output.
                         dataMap.put(hostName, output);
                            LOGGER.fine("Sending ping data for device: " + hostName + " with output: " + output);
                     }
                        try {
                            
                            // The request's user properties go back with the results. A send
                            // failure is rethrown here and then wrapped a second time by the outer
                            // catch.
                            ObjectHolder.getServerCommAPI().sendData(dataMap, ModuleRegistrationID.ON_DEMAND_REQUEST, DataPriorityID.SEND_IMMEDIATE_WITHOUT_STORE,"MANUALPING" ,"PINGDEVICE" , "PINGDEVICE", userProps);
                        } catch (Exception e) {
                            LOGGER.severe("Error while sending ping data: " + e.getMessage());
                            throw new RuntimeException(e);
                        }
                    break;
                case "TRACEROUTE":
                     Map<String,String> traceMap =(Map)dataContainer.getObjectData();
                     userProps=dataContainer.getUserProperties();
                     if(traceMap==null || traceMap.isEmpty()){
                         return null;
                     }
                     String hostName = traceMap.get("hostName");
                     String maxhops = traceMap.get("maxhops");
                     // maxhops defaults to "30" when missing or empty, while hostName and timeout
                     // are passed to traceRoute as found, possibly null.
                     if(maxhops==null || maxhops.isEmpty()){
                         maxhops = "30";                         
                     }
                     String timeout = traceMap.get("timeout");
                    Properties prop = OpManagerPingHandler.traceRoute(hostName, maxhops, timeout);
                    try {
                        LOGGER.fine("Sending traceroute data for host: " + hostName + " with properties: " + prop);
                        ObjectHolder.getServerCommAPI().sendData(prop, ModuleRegistrationID.ON_DEMAND_REQUEST, DataPriorityID.SEND_IMMEDIATE_WITHOUT_STORE,"TRACEROUTE" ,"TRACEROUTE" , "TRACEROUTE", userProps);
                    } catch (Exception e) {
                        LOGGER.severe("Error while sending traceroute data: " + e.getMessage());
                        throw new RuntimeException(e);
                    }
                     break;
            }
        } catch (Exception e) {
            LOGGER.severe("DataRequestProcessingHandler:: Error while processing on-demand data: " + e.getMessage());
            throw new RuntimeException(e);
        }
        return null;
    }

    @Override
    public int getModuleID() {
        // Returns the same ID the constructor used for registration.
        return ModuleRegistrationID.DEVICEPROPS_REQUEST; 
    }

    @Override
    public void shutDown() {
        //not to be handled
    }
    
}
