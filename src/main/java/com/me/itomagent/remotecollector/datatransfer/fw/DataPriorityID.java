/*
 * Priority codes; zero makes ListenerNotifier call processOnDemandData instead of processData.
 */
package com.me.itomagent.remotecollector.datatransfer.fw;

public interface DataPriorityID {

	public int SEND_IMMEDIATE_WITHOUT_STORE = 0;

	public int HIGHPRIORITY = 1;

	public int LOWPRIORITY = 2;
}
