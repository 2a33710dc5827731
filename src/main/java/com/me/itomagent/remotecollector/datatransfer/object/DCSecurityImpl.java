/*
 * Encrypts and decrypts payloads with AES in CBC mode, choosing the key by which side of the link
 * runs the code. When CommonUtil reports a remote collector instance, outgoing data uses the
 * poller key and incoming data the server key; on the server the roles swap, so each side decrypts
 * with the key the other side encrypted with. Ciphertext travels as MIME Base64 text encoded in
 * UTF-8, and decryption strips that encoding before the cipher runs. Every failure is logged to
 * the rcout logger and returned as null rather than thrown.
 */
package com.me.itomagent.remotecollector.datatransfer.object;

import com.me.itomagent.common.util.CommonUtil;

import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DCSecurityImpl implements DCSecurityIfc {
	
	/**
	 * DataContainer, through DCSecurityUtil, passes its key ID as identifierID and its sensor ID
	 * as remoteCollectorTypeID; both must parse as long values or the NumberFormatException is
	 * caught below and null is returned.
	 */
	@Override
	public byte[] doEncryption(byte[] data,String identifierID, String remoteCollectorTypeID) {
		try {
			Key key = getEncryptKey(identifierID,remoteCollectorTypeID);
			AlgorithmParameterSpec ivSpec = getEncryptIv(identifierID,remoteCollectorTypeID);
			String ALGO = "AES/CBC/PKCS5Padding";
		    // PKCS5 padding rounds up to whole 16-byte blocks, so a 20-byte input yields 32 bytes
		    // of ciphertext, and a 16-byte input still gains a full extra block.
		    Cipher cipher = Cipher.getInstance(ALGO);
		    cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
		    byte[] outputBytes = cipher.doFinal(data);
		    // The MIME encoder breaks lines every 76 characters; the MIME decoder in doDecryption
		    // skips those line breaks.
		    String output = Base64.getMimeEncoder().encodeToString(outputBytes);
            return output.getBytes("UTF-8");
		} catch(Exception ex) {
        	Logger.getLogger("rcout").log(Level.SEVERE, "Error in encryption",ex);
            return null;
        }
	}

	@Override
	public byte[] doDecryption(byte[] data,String identifierID, String remoteCollectorTypeID) {
		try {
			Key key = getDecryptKey(identifierID,remoteCollectorTypeID);
			AlgorithmParameterSpec ivParameterSpec = getDecryptIv(identifierID,remoteCollectorTypeID);
	        // Base64 output is plain ASCII, so decoding with the platform charset recovers the
	        // text that was written as UTF-8.
	        String text = new String(data);
	        byte[] decoded = Base64.getMimeDecoder().decode(text);
			String ALGO = "AES/CBC/PKCS5Padding";
			Cipher cipher = Cipher.getInstance(ALGO);
	        cipher.init(Cipher.DECRYPT_MODE, key, ivParameterSpec);
	        // Returns raw plaintext, not Base64; a mismatched key or IV can surface here as a
	        // BadPaddingException, which ends in null.
	        return cipher.doFinal(decoded);
		} catch (Exception e) {
			Logger.getLogger("rcout").log(Level.SEVERE, "Error in decryption",e);
			return null;
		}
	}
	
	 /**
	  * Turns CommonUtil's latest server key ID into the string form that identifierID is parsed
	  * from.
	  */
	 @Override
	 public String getLatestServerEncryptionKeyID(long remoteCollectorType) {
		 return String.valueOf(CommonUtil.getInstance().getLatestServerEncryptionKeyID(remoteCollectorType));
	 }
	
	 /**
	  * Same as above for the poller key ID.
	  */
	 @Override
	 public String getLatestPollerEncryptionKeyID(long remoteCollectorType) {
		 return String.valueOf(CommonUtil.getInstance().getLatestPollerEncryptionKeyID(remoteCollectorType));
	 }

	 	/**
	 	 * Key bytes come from the key string in the platform default charset; AES accepts only 16,
	 	 * 24 or 32 bytes, so a 32-character ASCII key gives AES-256 and any other length fails at
	 	 * cipher init and yields null.
	 	 */
	 	private static Key getEncryptKey(String identifierID,String remoteCollectorTypeID) throws Exception {
			String encryptionKey = (CommonUtil.getInstance().isRemoteCollectorInstance()) ? 
					CommonUtil.getInstance().getPollerEncryptionKey(Long.parseLong(remoteCollectorTypeID), Long.parseLong(identifierID)) : 
						CommonUtil.getInstance().getServerEncryptionKey(Long.parseLong(remoteCollectorTypeID), Long.parseLong(identifierID));
            return new SecretKeySpec(encryptionKey.getBytes(), "AES");
	    }

	    // The IV is taken from the first 16 bytes of the key
	    private static IvParameterSpec getEncryptIv(String identifierID,String remoteCollectorTypeID) throws Exception {
	    	String encryptionKey = (CommonUtil.getInstance().isRemoteCollectorInstance()) ? 
					CommonUtil.getInstance().getPollerEncryptionKey(Long.parseLong(remoteCollectorTypeID), Long.parseLong(identifierID)) : 
						CommonUtil.getInstance().getServerEncryptionKey(Long.parseLong(remoteCollectorTypeID), Long.parseLong(identifierID));
	        byte[] iv = new byte[16];
	        byte[] inputAuth = encryptionKey.getBytes();
	        // A key shorter than 16 bytes leaves the remaining IV bytes zero; a longer one
	        // contributes only its first 16, so a 32-byte key fills the IV with its bytes 0 to 15.
	        System.arraycopy(inputAuth, 0, iv, 0, Math.min(inputAuth.length, iv.length));
	        return new IvParameterSpec(iv);
	    }

	    /**
	     * Mirror of getEncryptKey with the choice reversed: a collector decrypts with the server
	     * key, the server with the poller key.
	     */
	    private static Key getDecryptKey(String identifierID,String remoteCollectorTypeID) throws Exception {
	    	String decryptionKey = (CommonUtil.getInstance().isRemoteCollectorInstance()) ? 
					CommonUtil.getInstance().getServerEncryptionKey(Long.parseLong(remoteCollectorTypeID), Long.parseLong(identifierID)) : 
						CommonUtil.getInstance().getPollerEncryptionKey(Long.parseLong(remoteCollectorTypeID), Long.parseLong(identifierID));
            return new SecretKeySpec(decryptionKey.getBytes(), "AES");
	    }

	    /**
	     * Derives the IV from the same key as getDecryptKey, exactly as getEncryptIv does, so both
	     * ends build matching IVs from the shared key.
	     */
	    private static IvParameterSpec getDecryptIv(String identifierID,String remoteCollectorTypeID) throws Exception {
	    	String decryptionKey = (CommonUtil.getInstance().isRemoteCollectorInstance()) ? 
					CommonUtil.getInstance().getServerEncryptionKey(Long.parseLong(remoteCollectorTypeID), Long.parseLong(identifierID)) : 
						CommonUtil.getInstance().getPollerEncryptionKey(Long.parseLong(remoteCollectorTypeID), Long.parseLong(identifierID));
	        byte[] iv = new byte[16];
	        byte[] inputAuth = decryptionKey.getBytes();
	        System.arraycopy(inputAuth, 0, iv, 0, Math.min(inputAuth.length, iv.length));
	        return new IvParameterSpec(iv);
	    }
}
