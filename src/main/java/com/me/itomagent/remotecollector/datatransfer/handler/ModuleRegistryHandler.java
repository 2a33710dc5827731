/*
 * Holds two static registries keyed by notification type, one for data processors and one for file
 * processors, so the same type number can be registered once in each. Registration refuses
 * duplicates in two styles: registerForProcessing throws a checked Exception, while
 * registerForNotification uses putIfAbsent and throws IllegalArgumentException. The getters hand
 * out the live maps, which DataProcessingHandler and ListenerNotifier read and may modify
 * directly.
 */
package com.me.itomagent.remotecollector.datatransfer.handler;

import com.me.itomagent.remotecollector.datatransfer.fw.ModuleDataProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.fw.ModuleFileProcessorIfc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModuleRegistryHandler {

	/**
	 * Backed by ConcurrentHashMap, so passing a null processor to any register method fails with
	 * NullPointerException.
	 */
	private static final Map<Integer, ModuleDataProcessorIfc> DATA_LISTENER = new ConcurrentHashMap<>();

	private static final Map<Integer, ModuleFileProcessorIfc> FILE_LISTENER = new ConcurrentHashMap<>();

	//DATA Processing
	public static void registerForProcessing(int notificationType, ModuleDataProcessorIfc moduleObject) throws Exception {
		if (DATA_LISTENER.containsKey(notificationType)) {
			throw new Exception("Module :: " + notificationType + " already present");
		} else {
			DATA_LISTENER.put(notificationType, moduleObject);
		}
	}

	/**
	 * Does nothing when the type is not registered, unlike deregisterForFileProcessing, which
	 * throws.
	 */
	public static void deregisterForProcessing(int notificationType) {
		DATA_LISTENER.remove(notificationType);
	}

	/**
	 * Throws a checked Exception for an unknown type instead of returning null;
	 * OnDemandDataProcessor relies on this to fall into its catch block.
	 */
	public static ModuleDataProcessorIfc getModuleProcessor(int notificationType) throws Exception {
		if (!DATA_LISTENER.containsKey(notificationType)) {
			throw new Exception("Module :: " + notificationType + " not present");
		} else {
			return DATA_LISTENER.get(notificationType);
		}
	}

	public static void registerForNotification(int notificationType, ModuleDataProcessorIfc listener) {
		if (DATA_LISTENER.putIfAbsent(notificationType, listener) != null) {
			throw new IllegalArgumentException(
					"Already registered for notification type: " + notificationType);
		}
	}

	public static boolean isNotificationTypeExist(int notificationType) {
		return DATA_LISTENER.containsKey(notificationType);
	}

	/**
	 * Returns the backing map itself, so removals made through it, as in
	 * DataProcessingHandler.deRegister, change the registry for every caller.
	 */
	public static Map<Integer, ModuleDataProcessorIfc> getDataListener() {
		return DATA_LISTENER;
	}

	//File Processing

	public static void registerForProcessing(int notificationType, ModuleFileProcessorIfc moduleObject) throws Exception {
		if (FILE_LISTENER.containsKey(notificationType)) {
			throw new Exception("Module :: " + notificationType + " already present");
		} else {
			FILE_LISTENER.put(notificationType, moduleObject);
		}
	}

	/**
	 * Throws when the module number is absent, so callers must check isFileNotificationTypeExist
	 * first or catch the exception.
	 */
	public static void deregisterForFileProcessing(int module) throws Exception {
		if (!FILE_LISTENER.containsKey(module)) {
			throw new Exception("Module :: " + module + " not present");
		} else {
			FILE_LISTENER.remove(module);
		}
	}

	public static ModuleFileProcessorIfc getFileModuleProcessor(int notificationType) throws Exception {
		if (!FILE_LISTENER.containsKey(notificationType)) {
			throw new Exception("notificationType :: " + notificationType + " not present");
		} else {
			return FILE_LISTENER.get(notificationType);
		}
	}

	public static void registerForNotification(int notificationType, ModuleFileProcessorIfc listener) {
		if (FILE_LISTENER.putIfAbsent(notificationType, listener) != null) {
			throw new IllegalArgumentException(
					"Already registered for notification type: " + notificationType);
		}
	}

	public static boolean isFileNotificationTypeExist(int notificationType) {
		return FILE_LISTENER.containsKey(notificationType);
	}

	public static Map<Integer, ModuleFileProcessorIfc> getFileListener() {
		return FILE_LISTENER;
	}

}
