/*
 * Contract for encrypting and decrypting byte payloads by identifier and collector ID, and for
 * looking up the latest key IDs.
 */
package com.me.itomagent.remotecollector.datatransfer.object;

public interface DCSecurityIfc {
	public byte[] doEncryption(byte[] data,String identifier, String collectorID) ;
	public byte[] doDecryption(byte[] data,String identifier, String collectorID) ;
	public String getLatestServerEncryptionKeyID(long remoteCollectorType);
	public String getLatestPollerEncryptionKeyID(long remoteCollectorType);
}
