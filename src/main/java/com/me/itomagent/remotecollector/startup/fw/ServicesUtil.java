/*
 * Name-keyed registry of modules whose startServer call returned without throwing;
 * RemoteCollectorStarter fills it. A name never registered reads as unavailable and not started.
 */
package com.me.itomagent.remotecollector.startup.fw;

import java.util.HashMap;
import java.util.Map;

public class ServicesUtil {

	private static final Map<String, ServiceInterface> SERVICES = new HashMap<>();

	public static void registerService(String serviceName, ServiceInterface service) {
		SERVICES.put(serviceName, service);
	}

	public static boolean isServiceAvailable(String serviceName) {
		return SERVICES.containsKey(serviceName);
	}

	public static boolean isServiceStarted(String serviceName) {
		if (!isServiceAvailable(serviceName)) {
			return false;
		}
		return SERVICES.get(serviceName).isStarted();
	}

}
