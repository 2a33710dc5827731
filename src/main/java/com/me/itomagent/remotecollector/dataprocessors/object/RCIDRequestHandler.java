/*
 * Builds the handshake request that describes this collector and processes the Main Server's reply
 * to it. formHandShakeRequest gathers host, time zone, OS, build, server and network details into
 * nested Properties. processData reads the reply Properties and registers the poller and server
 * encryption keys under this sensor's ID. It then loads the module properties, applies a buffer
 * limit and sets the shared flags that the sending side waits on.
 */
package com.me.itomagent.remotecollector.dataprocessors.object;

import com.adventnet.nfg.request.NFGServletComm;
import com.manageengine.itom.fw.PropertiesHandler;
import com.me.itomagent.common.util.CommonUtil;
import com.me.itomagent.common.util.ZipHandler;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleRegistrationID;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.datatransfer.sessions.ServerSessionHandler;
import com.me.itomagent.remotecollector.fw.ObjectHolder;
import com.me.itomagent.remotecollector.fw.RCFileConstants;
import com.me.itomagent.remotecollector.fw.RCPropertyHandler;
import com.me.itomagent.remotecollector.fw.RemoteCollectorUtil;
import com.me.itomagent.remotecollector.startup.fw.WrapperConfManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RCIDRequestHandler implements RCHandShakeRequestHandler {
	
	private static final Logger LOGGER = Logger.getLogger("rcout");

	@Override
	public Properties processData(DataContainer object) {
		// A null or non-Properties payload returns null before any state changes, so the handshake
		// flags stay as they were.
		if (object.getObjectData() == null) {
			LOGGER.log(Level.SEVERE, "Properties received from Main Server is null");
			return null;
		}
		Object obj = object.getObjectData();
		if (!(obj instanceof Properties)) {
			LOGGER.log(Level.SEVERE,
					"Properties received from Main Server is not an instance of Properties , Received Object is " + obj.getClass().getName());
			return null;
		}
		LOGGER.log(Level.INFO, "ID Check response has been received from the Main Server :: "+object.getSensorID());
		Properties prop = (Properties) object.getObjectData();
		// Both key IDs must be present and numeric, or Long.valueOf throws NumberFormatException
		// and every later step, including setting the flags, is skipped.
		Long pollerEncryptionKeyId = Long.valueOf(prop.getProperty("POLLER_ENCRYPTION_KEY_ID"));
		String pollerEncryptionKey = prop.getProperty("POLLER_ENCRYPTION_KEY");
		Long serverEncryptionID = Long.valueOf(prop.getProperty("SERVER_ENCRYPTION_KEY_ID"));
		String serverEncryptionKey = prop.getProperty("SERVER_ENCRYPTION_KEY");
		// Each map holds a single ID-to-key entry taken from the reply.
		NavigableMap<Long, String> serverEncryptionKeys = new TreeMap<>();
		serverEncryptionKeys.put(serverEncryptionID, serverEncryptionKey);
		NavigableMap<Long, String> pollerEncryptionKeys = new TreeMap<>();
		pollerEncryptionKeys.put(pollerEncryptionKeyId, pollerEncryptionKey);
		// The sensor ID string is parsed as a long to key the stored encryption maps.
		CommonUtil.getInstance().addEncyptionKeys(Long.parseLong(ObjectHolder.getServerCommAPI().getSensorID()), pollerEncryptionKeys, serverEncryptionKeys);
		// ModuleProps must be present as a Map. Its entries are copied into a new Properties,
		// which rejects null keys or values.
		Map moduleProps = (Map) prop.get("ModuleProps");
		Properties props = new Properties();
		moduleProps.forEach((k, v) -> props.put(k, v));
		// The same copied properties are loaded into both property handlers.
		RCPropertyHandler.getInstance().loadProperties(props);
		PropertiesHandler.getInstance().loadProperties(props);
		String maxAllowedSizeStr = prop.getProperty("MAX_ALLOWED_BUFFER_SIZE");
		// The value is trimmed before parsing, so " 1048576 " becomes 1048576 and is applied. "0"
		// or "-5" only logs a warning and "abc" is logged as an error. The handshake continues in
		// every case.
		if (maxAllowedSizeStr != null && !maxAllowedSizeStr.trim().isEmpty()) {
		    try {
		        long maxAllowedSize = Long.parseLong(maxAllowedSizeStr.trim());
		        if (maxAllowedSize <= 0) {
		            LOGGER.warning("MAX_ALLOWED_BUFFER_SIZE must be greater than 0. Provided: " + maxAllowedSize);
		        } else {
		            ZipHandler.getInstance().setAllowedMaxBufferSize(maxAllowedSize);
		        }
		    } catch (NumberFormatException nfe) {
		        LOGGER.log(Level.SEVERE, "Invalid number format for MAX_ALLOWED_BUFFER_SIZE: " + maxAllowedSizeStr, nfe);
		    } catch (Exception e) {
		        LOGGER.log(Level.SEVERE, "Error while setting the max allowed buffer size in ZipHandler", e);
		    }
		} else {
		    LOGGER.warning("MAX_ALLOWED_BUFFER_SIZE is not defined or is empty in the properties.");
		}
		// Both flags are set only here, at the end of a fully successful pass. The waiting sender
		// stops polling on handshake_over and then checks main_server_status.
		ServerSessionHandler.main_server_status = true;
		ServerSessionHandler.handshake_over = true;
		LOGGER.log(Level.INFO, "Handshake with Main Server is successful :: "+ObjectHolder.getServerCommAPI().getSensorID());
		return prop;
	}

	@Override
	public DataContainer processOnDemandData(DataContainer object) {
		return null;
	}

	@Override
	public int getModuleID() {
		return ModuleRegistrationID.ID_REQUEST;
	}

	@Override
	public void shutDown() {

	}

	@Override
	public Object formHandShakeRequest() {
		// Nothing is put into prop until every host and path value has been gathered, so an
		// IOException there returns an empty Properties.
		Properties prop = new Properties();
		try {
			Properties moProps = new Properties();
				InetAddress localHost = InetAddress.getLocalHost();
			String ipAddress = localHost.getHostAddress();
			String dnsName = localHost.getCanonicalHostName();
		    TimeZone timeZone = TimeZone.getDefault();
	        String timeZoneName = timeZone.getID();
		
			moProps.setProperty("name", ObjectHolder.getServerCommAPI().getSensorName());
			moProps.setProperty("ipAddress", ipAddress);
			moProps.setProperty("dnsName", dnsName);
			moProps.setProperty("timeZone", timeZoneName);
			moProps.setProperty("rcTime",String.valueOf(System.currentTimeMillis()));
			moProps.setProperty("os", System.getProperty("os.name"));
			moProps.setProperty("buildNumber", String.valueOf(NFGServletComm.rcBuildNumber));
			Properties additionalProps = new Properties();
			additionalProps.setProperty("installationLocation", new File(RCFileConstants.rootDir).getCanonicalPath());
			// The primary or standby server name and port are chosen by whichever one the session
			// is connected to. The port is turned into a string by concatenation.
			String opmServerName = ServerSessionHandler.connected_with_primary ? ObjectHolder.getServerCommAPI().getMsServerName() : ObjectHolder.getServerCommAPI().getMsStandbyServerName();
			String opmServerPort = ServerSessionHandler.connected_with_primary ? (ObjectHolder.getServerCommAPI().getMsServerPort()+"") : (ObjectHolder.getServerCommAPI().getMsStandbyServerPort()+"");
			additionalProps.setProperty("opmServerName", opmServerName);
			additionalProps.setProperty("opmServerPort", opmServerPort);
			additionalProps.putAll(RemoteCollectorUtil.getRCProp());
			// These keys are removed after the merge, because removing them earlier would let
			// putAll add them back into the request.
			additionalProps.remove("UNIQUE_ID");
			additionalProps.remove("PROXY_PASSWORD");
			prop.put("MOProps", moProps);
			prop.put("AdditionalProps", additionalProps);
			prop.put("wrapperProps", WrapperConfManager.getInstance().loadSelectedProperties());
			try {
				LOGGER.info("Fetching Ethernet data.");
				// The cards are fetched first and the list is read afterwards, so the order
				// matters. A failure here only omits EthernetAvailableList from the request.
				OnDemandRequestHandler.getEthernetCards();
				LOGGER.info("Fetching Ethernet written in file.");
				List<String> ethernetList=OnDemandRequestHandler.getEthernetList();
				prop.put("EthernetAvailableList", ethernetList);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE,"Error while fetching ethernet data",e);
			}
		} catch (IOException e) {
			LOGGER.log(Level.SEVERE,"Error in getting the local host details",e);
		}
		return prop;
	}
}
