/*
 * Routes an on-demand container synchronously to the data processor registered for its
 * notification type and returns that processor's reply, or null on any failure.
 */
package com.me.itomagent.remotecollector.datatransfer.handler;

import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OnDemandDataProcessor {

	private static Logger logger = Logger.getLogger("rcerr");


	
	public DataContainer processOnDemandData(DataContainer dataContainer) {

		int notificationType = dataContainer.getNotificationType();

		// MessageFormat formats the number with locale grouping, so type 25001 logs as 25,001
		// under a US locale.
		logger.log(Level.INFO, MessageFormat.format("Processing on-demand data for notification type: {0}", notificationType));

		try {
			logger.log(Level.INFO, MessageFormat.format("Retrieving module processor for notification type: {0}", notificationType));
			logger.log(Level.INFO, MessageFormat.format(" Module listener :: is Module Present {0}", ModuleRegistryHandler.getModuleProcessor(notificationType)));
			return ModuleRegistryHandler.getModuleProcessor(notificationType).processOnDemandData(dataContainer);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Error processing on-demand data: ", ex);
			logger.log(Level.FINE, MessageFormat.format("Processing completed for notification type: {0}", notificationType));
			return null;
		}
	}

}
