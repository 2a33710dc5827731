/*
 * Contract for modules that handle queued containers; ListenerNotifier calls processOnDemandData
 * for priority zero and processData otherwise, ignoring both results.
 */
package com.me.itomagent.remotecollector.datatransfer.fw;

import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;

import java.util.Properties;

public interface ModuleDataProcessorIfc {

	Properties processData(DataContainer dataContainer) throws Exception;
	
	DataContainer processOnDemandData(DataContainer dataContainer) throws Exception;
	
	int getModuleID();

	void shutDown();

}
