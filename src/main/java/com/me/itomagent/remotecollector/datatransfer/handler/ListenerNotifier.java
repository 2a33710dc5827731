/*
 * Dispatches each DataContainer to the module registered under its notification type in
 * ModuleRegistryHandler. A container with priority -1 that holds a List is a batch: each inner
 * container whose sensor ID matches the outer one is dispatched on its own. Priority zero goes to
 * processOnDemandData and any other priority to processData, and both results are discarded.
 * startProcessing is synchronized, so one notifier handles one container at a time, and each
 * module call is made while holding that module's lock.
 */
package com.me.itomagent.remotecollector.datatransfer.handler;

import com.me.itomagent.remotecollector.datatransfer.fw.DataPriorityID;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleDataProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ListenerNotifier {

	/**
	 * Returns false only when an exception escapes dispatch, such as a null outer sensor ID or a
	 * list item that is not a DataContainer; module failures are caught in sendForProcessing and
	 * still yield true.
	 */
	public synchronized boolean startProcessing(DataContainer dc) {
		try {
			processDataContainer(dc);
			return true;
		} catch (Exception ex) {
			Logger.getLogger("rcerr").log(Level.SEVERE, "Error in processing data object", ex);
			return false;
		}
	}

	private void processDataContainer(DataContainer dataObject) {
		Logger.getLogger("rcout").log(Level.INFO, "processListeners :: Processing data object with priority ID : {0}", dataObject.getDataPriority());

		Object obj = dataObject.getObjectData();
		if (dataObject.getDataPriority() == -1 && obj instanceof List) {
			List objectData = (List) obj;
			// Drains the caller's list by removing from the front, so the batch is empty
			// afterwards; for example, outer sensor A with items A, B, A dispatches the first and
			// third and logs the second.
			while (!objectData.isEmpty()) {
				DataContainer innerObject = (DataContainer) objectData.remove(0);
				String validSensorID = dataObject.getSensorID();
				String innerSensorID = innerObject.getSensorID();
				if (!validSensorID.equals(innerSensorID)) {
					Logger.getLogger("rcout").log(Level.SEVERE, "Invalid Sensor ID present");
					continue;
				}
				sendForProcessing(innerObject);
			}
		} else {
			sendForProcessing(dataObject);
		}
	}

	private void sendForProcessing(DataContainer innerObject) {

		int notifyType = innerObject.getNotificationType();
		Map<Integer, ModuleDataProcessorIfc> listeners = ModuleRegistryHandler.getDataListener();
		ModuleDataProcessorIfc listener = listeners.get(notifyType);

		if (listener != null) {
			synchronized (listener) {
				try {
					Logger.getLogger("rcout").log(Level.FINE, "sendForProcessing :: Notification Type: {0}, Sensor ID: {1}, Priority: {2}",
						new Object[]{notifyType, innerObject.getSensorID(), innerObject.getDataPriority()});
					if (innerObject.getDataPriority() == DataPriorityID.SEND_IMMEDIATE_WITHOUT_STORE) {
						Logger.getLogger("rcout").log(Level.FINE, "sendForProcessing :: DataPriority is SEND_IMMEDIATE_WITHOUT_STORE for sensor ID: {0}",
							innerObject.getSensorID());
						listener.processOnDemandData(innerObject);
					} else {
						Logger.getLogger("rcout").log(Level.FINE, "sendForProcessing :: DataPriority is normal for sensor ID: {0}", innerObject.getSensorID());
						listener.processData(innerObject);
					}
				} catch (Exception ex) {
					Logger.getLogger("rcerr").log(Level.SEVERE, "Error in processing data object", ex);
				}
			}
		} else {
			Logger.getLogger("rcerr").log(Level.WARNING, "No listener registered for notification type: {0}", notifyType);
		}
	}
}
