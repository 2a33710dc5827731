/*
 * Holds one process-wide DCSecurityIfc in a static field and routes encryption and decryption
 * through it. Until setSecurityIfc is given a non-null instance, both operations return the input
 * array unchanged, so data passes through unencrypted.
 */
package com.me.itomagent.remotecollector.datatransfer.object;

public class DCSecurityUtil {
	private static DCSecurityIfc securityIfc = null;
	
	public static DCSecurityIfc getSecurityIfc() {
		return securityIfc;
	}

	public static void setSecurityIfc(DCSecurityIfc securityIfcInst) {
		securityIfc = securityIfcInst;
	}
	
	public static byte[] doEncryption(byte[] data,String identifier, String sensorID) {
		if(securityIfc != null) {
			return securityIfc.doEncryption(data,identifier, sensorID);
		}
		return data;
	}
	
	public static byte[] doDecryption(byte[] data,String identifier, String sensorID) {
		if(securityIfc != null) {
			return securityIfc.doDecryption(data,identifier, sensorID);
		}
		return data;
	}
}
