package com.me.itomagent.remotecollector.datatransfer.sessions;

import com.adventnet.nfg.request.NFGServletComm;
import com.me.itomagent.common.util.CommonUtil;
import com.me.itomagent.remotecollector.communication.fw.ServerCommIfc;
import com.me.itomagent.remotecollector.dataprocessors.object.PollerHandShakeHandler;
import com.me.itomagent.remotecollector.datatransfer.fw.DataPriorityID;
import com.me.itomagent.remotecollector.datatransfer.handler.DataProcessingHandler;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.datatransfer.threads.ReadFilesThread;
import com.me.itomagent.remotecollector.datatransfer.threads.ReadThread;
import com.me.itomagent.remotecollector.datatransfer.threads.WriteThread;
import com.me.itomagent.remotecollector.fw.ObjectHolder;
import com.me.itomagent.remotecollector.queue.ITOMQueueIfc;
import com.me.itomagent.remotecollector.queue.ITOMQueueImpl;
import com.me.itomagent.remotecollector.queue.storage.ITOMQueueStorage;
import com.me.itomagent.remotecollector.queue.storage.ITOMQueueStorageImpl;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The session owns a data queue and a file queue, each backed by its own named storage. Both are
 * fed by the send methods and drained by threads created in dohandShake(true).
 */
public class ServerSession extends DataProcessingHandler {
	
	ITOMQueueIfc queue = null;
	WriteThread writeThread = null;
	ReadThread readThread = null;
	ReadFilesThread readFilesThread = null;
	/**
	 * Static, so setCommIfc on any instance replaces the interface for every ServerSession, and
	 * the latest call wins.
	 */
	public static ServerCommIfc commIfc;
	public static ITOMQueueIfc fileQueue = null;
	private static final Logger LOGGER = Logger.getLogger("rcout");
	public boolean isAlive = false;
	public boolean isShutDown = false;
	
	/**
	 * Initializes a new instance of ServerSession.
	 * This constructor sets up a session with an ITOMQueueImpl as the underlying queue implementation.
	 * It also initializes an ITOMQueueStorageImpl to manage queue storage, with a specified storage path.
	 *
	 * @throws Exception if there is an issue creating or initializing the queue or storage components.
	 */
	
	public ServerSession() throws Exception {
		queue = new ITOMQueueImpl(25);
		ITOMQueueStorage storage = new ITOMQueueStorageImpl("serverdata");
		queue.setStorage(storage);
		
		// fileQueue is static, so constructing another ServerSession replaces the file queue
		// shared by all instances.
		fileQueue = new ITOMQueueImpl(1000);
		ITOMQueueStorage fileStorage = new ITOMQueueStorageImpl("serverFiles");
		fileQueue.setStorage(fileStorage);
		
	}
	
	/**
	 * Sets the alive status of the server session.
	 * This method updates the internal state of the session to indicate whether it is currently active or alive
	 *
	 * @param isAlive true to set the session as active/alive, false otherwise.
	 */
	
	public void setAlive(boolean isAlive) {
		this.isAlive = isAlive;
	}

	/**
	 * Sends data to the server based on the specified priority.
	 * This method handles data transmission according to three possible priorities:
	 * - `0`: Immediate sending without storage. This requires the main server to be reachable.
	 * - `1`: Enqueue data for immediate processing.
	 * - `2`: Enqueue data for later processing.
	 *
	 * @param object The DataContainer object containing the data to be sent.
	 * @param priority The priority level for sending the data (0, 1, or 2).
	 * @return true if the data was successfully sent or queued, false otherwise.
	 */

	public boolean sendDataToServer(DataContainer object, int moduleID, int priority) {
		// Once shutDown has set this flag, both send methods reject new work instead of handing it
		// to stopping threads.
		if(isShutDown) {
			return false;
		}
		try {
			// This check comes before any metadata or encryption work, so an unreachable server
			// returns false with the container untouched.
			if(priority == DataPriorityID.SEND_IMMEDIATE_WITHOUT_STORE && !ServerSessionHandler.main_server_status) {
				LOGGER.log(Level.WARNING,"ServerSession : ServerSession sendDataToServer called with SEND_IMMEDIATE_WITHOUT_STORE priority but main server is not reachable.");
				return false;
			}
			String sensorID = ObjectHolder.getServerCommAPI().getSensorID();
			// Type, priority and sensor ID are set before encryption so they are already on the
			// object when performDataEncryptionIfNeeded runs.
			object.setNotificationType(moduleID);
			object.setDataPriority(priority);
			object.setSensorID(sensorID);
			//add the encryption key to the data object
			String encryptKeyID=String.valueOf(CommonUtil.getInstance().getLatestPollerEncryptionKeyID(Long.valueOf(sensorID)));
			object.performDataEncryptionIfNeeded(encryptKeyID);
			switch (priority) {
			case DataPriorityID.SEND_IMMEDIATE_WITHOUT_STORE:

				writeThread.write(object);
				break;
			case DataPriorityID.HIGHPRIORITY:

				// The enqueue runs under the queue's monitor. The writer is scheduled only after a
				// successful enqueue, so a rejected item returns false without waking it.
				synchronized (queue) {
					if (!queue.enQueue(object)) {
						return false;
					}
				}
				writeThread.schedule(true);

				break;
			case DataPriorityID.LOWPRIORITY:

				// Low priority only stores the item. It waits until something else schedules the
				// writer, such as a later high-priority send.
				return queue.enQueue(object);
			}
			// A priority outside the three cases also reaches this line and reports true.
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ServerSession : sendDataToServer failed, data not sent.", e);
		}
		return false;
	}

	/**
	 * Sends a file to the server based on the specified priority.
	 * This method handles file transmission according to two possible priorities:
	 * - `1`: Enqueue the file for immediate processing.
	 * - `2`: Enqueue the file for later processing.
	 *
	 * @param zipFileName The name of the file to be sent.
	 * @param priority The priority level for sending the file (1 or 2).
	 * @return true if the file was successfully queued, false otherwise.
	 */
	
	public boolean sendFileToServer(String zipFileName,int priority) {
		if(isShutDown) {
			return false;
		}
		try {
			LOGGER.log(Level.INFO, MessageFormat.format("Sending file to server :: {0} with priority :: {1}", zipFileName, priority));
			switch (priority) {
			case DataPriorityID.HIGHPRIORITY:
				// Only the file name is queued, not its content. High-priority files wake the same
				// writeThread as data.
				if (!fileQueue.enQueue(zipFileName)) {
					return false;
				}
				writeThread.schedule(true);
				break;
			case DataPriorityID.LOWPRIORITY:
				return fileQueue.enQueue(zipFileName);
			}
			return true;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "ServerSession : sendFileToServer failed, file not queued :: " + zipFileName, e);
		}
		return false;
	}
	
	/**
	 * Performs a handshake with the server to establish a connection.
	 * This method handles the handshake operation, potentially initializing and starting
	 * reading and writing threads for data transmission.
	 *
	 * @param initiateThreads Flag to control the initialization of reading and writing threads.
	 *                        If true, threads are initialized and started; if false, a handshake
	 *                        without threads is performed.
	 */
	
	public void dohandShake(boolean initiateThreads) throws Exception {
		PollerHandShakeHandler handler = new PollerHandShakeHandler(this);
		// The handshake runs first, so if it throws, no threads are created and the exception
		// reaches the caller.
		handler.performHandShake();
		Logger.getLogger("rcout").log(Level.INFO,"ServerSession : ServerSession dohandShake end.");
		if(initiateThreads) {
			writeThread = new WriteThread(queue);
			readThread = new ReadThread();
			Logger.getLogger("rcout").log(Level.INFO,"ServerSession : ServerSession ReadFilesThread start.");
			readFilesThread = new ReadFilesThread(fileQueue);
			Logger.getLogger("rcout").log(Level.INFO,"ServerSession : ServerSession ReadFilesThread end.");
		}else {
			// Threads already exist; only trigger servlet communication operation 2
			NFGServletComm.getInstance().performOperation(2);
		}
	}

	
	/**
	 * Sets the server communication interface for this session.
	 * This allows the session to interact with the server using the provided communication interface.
	 *
	 * @param commIfc The ServerCommIfc instance to be used for server communication.
	 */
	
	public void setCommIfc(ServerCommIfc commIfc) {
		ServerSession.commIfc = commIfc;
	}
	
	/**
	 * Shuts down the server session and its associated components.
	 * This method sets the shutdown flag to true and calls shutDown on the write, read and
	 * read-files threads, ensuring that all resources are properly released.
	 */
	
	@Override
	public void shutDown() {
		LOGGER.log(Level.SEVERE,"ServerSession : ServerSession shutDown called.");
		// The flag is set before the threads are stopped so concurrent send calls start returning
		// false immediately.
		isShutDown = true;
		writeThread.shutDown();
		readThread.shutDown();
		readFilesThread.shutDown();
		super.shutDown();
	}
	
	
}
