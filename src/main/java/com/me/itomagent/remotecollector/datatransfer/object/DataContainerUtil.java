/*
 * Builds a DataContainer from an object and its entity, request and module metadata, serializing
 * the object at once. It only sets the encryption flag; the caller must still call
 * performDataEncryptionIfNeeded for the bytes to be encrypted.
 */
package com.me.itomagent.remotecollector.datatransfer.object;

import java.io.NotSerializableException;

public class DataContainerUtil {
	
	/**
	 * Shorthand for the five-argument form with encryption off.
	 */
	public static DataContainer getDataContainer(Object object, String uniqueIdentifier, String requestType, String moduleType) throws NotSerializableException {
		return getDataContainer(object, uniqueIdentifier, requestType, moduleType, false);
	}
	public static DataContainer getDataContainer(Object object, String uniqueIdentifier, String requestType, String moduleType, boolean encryptionNeeded) throws NotSerializableException {
		
		// A null object yields no container instead of one holding a serialized null.
		if(object == null){
			return null;
		}
		
		DataContainer container = new DataContainer();
		container.setUniqueIdentifier(uniqueIdentifier);
		container.setRequestType(requestType);
		container.setModuleType(moduleType);
		container.setAdvancedDataEncryption(encryptionNeeded);
		container.setObjectData(object);
		// The data ID is the creation time in milliseconds, so two containers built in the same
		// millisecond share an ID.
		container.setDataID(String.valueOf(System.currentTimeMillis()));
		
		return container;
	}
	
	
	/**
	 * Separate from DCSecurityUtil's field; DataContainer encrypts through DCSecurityUtil, so
	 * setting this one does not change its behaviour.
	 */
	private static DCSecurityIfc securityIfc = null;
	
	public static DCSecurityIfc getSecurityIfc() {
		return securityIfc;
	}

	public static void setSecurityIfc(DCSecurityIfc securityIfcInst) {
		DataContainerUtil.securityIfc = securityIfcInst;
	}
	
}
