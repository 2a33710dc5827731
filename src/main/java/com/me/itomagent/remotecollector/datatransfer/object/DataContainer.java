/*
 * Carries one serialized object between server and remote collector along with routing metadata
 * such as entity, module and request type. setObjectData turns the object into Java-serialized,
 * GZIP-compressed bytes; performDataEncryptionIfNeeded may then encrypt those bytes through
 * DCSecurityUtil and compress the result again; getObjectData undoes the same steps in reverse.
 * Only the byte array and metadata survive serialization of the container itself, because the
 * decoded object sits in a transient cache. The encryption step must follow setObjectData and
 * needs sensorID already set, since sensorID is passed on as the collector ID.
 */
package com.me.itomagent.remotecollector.datatransfer.object;

import com.adventnet.me.itom.framework.ITOMObjectInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class DataContainer implements Serializable {
	
	private static final long serialVersionUID = -6560291991202785712L;
	
	/**
	 * Cache of the decoded object; being transient, a received container starts with null here and
	 * getObjectData rebuilds it from data.
	 */
	private transient Object object = null;
	/**
	 * GZIP of the serialized object, or after encryption the GZIP of the Base64 ciphertext of that
	 * GZIP.
	 */
	private byte[] data;
    private int dataType = OBJECT;
    private String sensorID = null;
    private int dataPriority = 0;
    private String dataID = null;
    private int notificationType;
    private Properties userProps;
    /**
     * When true, getObjectData ignores the cache and expects the doubly compressed encrypted
     * layout.
     */
    private boolean advancedDataEncryption = false;
    private int operationType = 0;
    private long createdTime;
    private String uniqueIdentifier = null;
    private String moduleType =  null;
    private String requestType =  null;
    /**
     * Key ID recorded at encryption time and handed back as the identifier when decrypting.
     */
    private long encryptionKeyID;
    
	public long getEncryptionKeyID() {
		return encryptionKeyID;
	}
	public void setEncryptionKeyID(long encryptionKeyID) {
		this.encryptionKeyID = encryptionKeyID;
	}
	public String getUniqueIdentifier() {
		return uniqueIdentifier;
	}
	public void setUniqueIdentifier(String uniqueIdentifier) {
		this.uniqueIdentifier = uniqueIdentifier;
	}
	public String getModuleType() {
		return moduleType;
	}
	public void setModuleType(String moduleType) {
		this.moduleType = moduleType;
	}
	public String getRequestType() {
		return requestType;
	}
	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}
	public boolean isAdvancedDataEncryption() {
		return advancedDataEncryption;
	}
	public void setAdvancedDataEncryption(boolean advancedDataEncryption) {
		this.advancedDataEncryption = advancedDataEncryption;
	}
	
	public int getOperationType() {
		return operationType;
	}
	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}
	/**
	 * compress throws IllegalArgumentException for null or empty input, which this catch does not
	 * cover, so that propagates to the caller; on IOException data keeps its previous value.
	 */
	private void setBytes(byte[] data){
		try {
			this.data = compress(data);
		} catch (IOException ex) {
			//Do Nothing
		}
	}

	/**
	 * The only data type value this class sets, from setObjectData.
	 */
	public static final int OBJECT =    0;

	public String getDataID() {
        return dataID;
    }
    public void setDataID(String id) {
        dataID = id;
    }

    public int getDataType() {
        return dataType;
    }
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getSensorID() {
        return sensorID;
    }
    public void setSensorID(String sensorID) {
        this.sensorID = sensorID;
    }

    public int getDataPriority() {
        return dataPriority;
    }
    public void setDataPriority(int priority) {
        dataPriority = priority;
    }
    
    public int getNotificationType() {
        return notificationType;
    }
    public void setNotificationType(int notificationType) {
        this.notificationType = notificationType;
    }

    public Properties getUserProperties() {
        return userProps;
    }
    public void setUserProperties(Properties props) {
        userProps= props;
    }
    public long getCreatedTime() {
		return createdTime;
	}
	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}
	/**
	 * Reports the stored byte count, which after compression and any encryption differs from the
	 * object's serialized size.
	 */
	public long getSize() {
        try {
            return (data != null)?data.length:0;
        } catch (Exception exp) {
            return 0;
        }
    }

    /**
     * An empty array counts as no data, the same as null.
     */
    public boolean isDataAvailable() {
        if(data == null){
        	return false;
        }
        if(data.length <= 0){
            return false;
        } else {
          return true;
        }
    }
    
    /**
     * The cache is set before serialization, so it holds objData even if writing fails. A
     * NotSerializableException propagates and leaves data untouched; any other write failure is
     * swallowed.
     */
    public void setObjectData(Object objData)  throws NotSerializableException {
        object = objData;
        byte[] result = null;
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(objData);
          }
        catch (NotSerializableException ex) {
            throw ex;
          }
          catch (Exception exp) {}
          finally {
            try {
              if (oos != null)
                oos.close();
              if (baos != null)
                baos.close();
            }
            catch (Exception ex) {}
          }
        // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read after the
        // finally block.
        result = baos.toByteArray();
        // With an empty result, data, dataType and createdTime all keep their previous values.
        if ((result != null) && (result.length > 0)) {
            Logger.getLogger("rcout").log(Level.SEVERE, "DataContainer.setObjectData :: setting the data ::  {0} ", result.length);
            setBytes(result);
            setDataType(OBJECT);
            setCreatedTime(System.currentTimeMillis());
        }
    }
    
    /**
     * Does nothing unless advancedDataEncryption is set. A non-numeric key ID throws
     * NumberFormatException before anything is encrypted. A second call would wrap the data in
     * another layer, since nothing records that encryption already ran.
     */
    public void performDataEncryptionIfNeeded(String dataEncryptionKeyID) {
        if (advancedDataEncryption) {
        	 setEncryptionKeyID(Long.valueOf(dataEncryptionKeyID));
        	 // Encrypts the already compressed bytes; if DCSecurityUtil has no instance the bytes
        	 // come back unchanged, and reading still round-trips because decryption passes
        	 // through the same way.
        	 byte[] encryptedData = DCSecurityUtil.doEncryption(data, dataEncryptionKeyID, sensorID);
	         // Compressing again gives the layout gzip(Base64(AES(gzip(serialized)))), which
	         // getObjectData unwraps from the outside in. A null result from failed encryption
	         // makes compress throw IllegalArgumentException out of this method.
	         setBytes(encryptedData);
        }
    }
    
    /**
     * With encryption off a cached object is returned as is; otherwise the object is decoded from
     * data on each call and stored in the cache. On any read failure the error is logged and the
     * previous cached value, possibly null, is returned.
     */
    public Object getObjectData() {
    	if(!advancedDataEncryption && (object != null))
    		{
    			return object;
    		}
    	ByteArrayInputStream bais = null;
        ITOMObjectInputStream ois = null;    	
        Logger.getLogger("rcout").log(Level.SEVERE, "DataContainer.getObjectData :: is Data Null ?  {0}",(data == null));
        if (data != null) {
            byte[] decompressedData = null;
            byte[] plainData = data;
            try {
            	// The key ID goes back as the same string form doEncryption received, so 42
            	// becomes "42".
            	if(advancedDataEncryption){
            		// encrypted bytes were compressed again by setBytes
            		plainData = DCSecurityUtil.doDecryption(decompress(data), String.valueOf(encryptionKeyID), sensorID);
            	}
            	// For unencrypted data this is the only decompression; for encrypted data it
            	// removes the inner layer made by setObjectData.
            	decompressedData = decompress(plainData);
                bais = new ByteArrayInputStream(decompressedData);
                ois = new ITOMObjectInputStream(bais);
                String[] classnames = new String[] {  Properties.class.getName(), String.class.getName(), Integer.class.getName(), Long.class.getName(), Boolean.class.getName(), DataContainer.class.getName(), byte[].class.getName(), java.lang.Number.class.getName() };
                ois.setClassName(classnames);
                object = ois.readObject();
              }
            catch (InvalidClassException ice)
            {
              Logger.getLogger("rcout").log(Level.SEVERE, "InvalidClassException occurred while reading object from DataContainer", ice);
            }
            catch (Exception exp) {
              Logger.getLogger("rcout").log(Level.SEVERE, "Exception occurred while reading object from DataContainer", exp);
            } finally {
              try {
                if (ois != null)
                  ois.close();
                if (bais != null)
                  bais.close();
              }
              catch (Exception ex) {}
            }
          }
          return object;
	}

	/**
	 * Copies fields by reference: the data array and userProps object are shared with this
	 * instance, so changing them through one affects the other. The cached object is carried over
	 * too.
	 */
	@Override
	public DataContainer clone() {
		DataContainer dataObject = new DataContainer();
		dataObject.object = object;
		dataObject.dataType = dataType;
		dataObject.sensorID = sensorID;
		dataObject.dataID = dataID;
		dataObject.dataPriority = dataPriority;
		dataObject.data = data;
		dataObject.notificationType = notificationType;
		dataObject.userProps = userProps;
		dataObject.advancedDataEncryption = advancedDataEncryption;
		dataObject.operationType = operationType;
		dataObject.uniqueIdentifier = uniqueIdentifier;
		dataObject.moduleType = moduleType;
		dataObject.requestType = requestType;
		dataObject.createdTime = createdTime;
		dataObject.encryptionKeyID = encryptionKeyID;
		return dataObject;
	}
	
	@Override
	public String toString() {
		return MessageFormat.format("DataContainer - [Entity :: {0} , Module :: {1} , RequestType :: {2} , Notification Type :: {3}]", uniqueIdentifier, moduleType, requestType, notificationType);
	}
	
	
	// Compresses a byte array using GZIP
	public static byte[] compress(byte[] input) throws IOException {
		// Null or empty input is rejected rather than compressed into a header-only stream.
		if (input == null || input.length == 0) {
			throw new IllegalArgumentException(
					"Input data must not be null or empty.");
		}
		
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); GZIPOutputStream gzip = new GZIPOutputStream(bos)) {

			// Write the input data into the GZIP output stream
			gzip.write(input);
			gzip.finish(); // Do not close here; use in try-with-resources

			// finish has already written the GZIP trailer, so the bytes are complete before
			// try-with-resources closes the streams.
			return bos.toByteArray();
		}
	}

	// Decompresses a GZIP-compressed byte array
	public static byte[] decompress(byte[] compressedData) throws IOException {
		if (compressedData == null || compressedData.length == 0) {
			throw new IllegalArgumentException(
					"Compressed data must not be null or empty.");
		}

		// Input without a GZIP header makes the GZIPInputStream constructor throw an IOException.
		try (	
				ByteArrayInputStream bis = new ByteArrayInputStream(compressedData);
				GZIPInputStream gzip = new GZIPInputStream(bis); 
				ByteArrayOutputStream bos = new ByteArrayOutputStream();) {
		// Buffer to hold decompressed data

			byte[] buffer = new byte[1024];
			int bytesRead;

			// Read from the GZIP stream and write to the output stream
			while ((bytesRead = gzip.read(buffer)) != -1) {
				// Copies at most 1024 bytes per pass until read returns -1 at end of stream; the
				// output buffer grows as needed.
				bos.write(buffer, 0, bytesRead);
			}

			
			return bos.toByteArray();
		}
	}
    
}
