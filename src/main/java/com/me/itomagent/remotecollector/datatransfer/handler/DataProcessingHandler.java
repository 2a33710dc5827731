/*
 * Queues DataContainers and drains them on a background task that hands each one to
 * ListenerNotifier for dispatch to registered modules. The scheduler and halt flag are static, so
 * all instances share the scheduler created by the first constructor, and each constructor
 * schedules another drain loop on it. publish accepts a container only while some data listener is
 * registered. shutDown sets the halt flag, shuts each module down and clears the scheduler, so a
 * later instance builds a new one.
 */
package com.me.itomagent.remotecollector.datatransfer.handler;

import com.me.itomagent.remotecollector.datatransfer.fw.ModuleDataProcessorIfc;
import com.me.itomagent.remotecollector.datatransfer.object.DataContainer;
import com.me.itomagent.remotecollector.scheduler.ScheduleManager;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataProcessingHandler {

	/**
	 * Live reference to ModuleRegistryHandler's shared map, refreshed on each publish; it stays
	 * null until publish first runs, so deRegister and shutDown do nothing to it before then.
	 */
	private Map<Integer, ModuleDataProcessorIfc> listenerRegistry;

	private final LinkedBlockingQueue<DataContainer> dataQueue = new LinkedBlockingQueue<>();

	private static ScheduleManager listenerScheduler;
	private static volatile boolean haltDataProcessing = false;
	private final ListenerNotifier notifier = new ListenerNotifier();

	public DataProcessingHandler() {
		initializeSchedulers();
	}

	private void initializeSchedulers() {
		if (listenerScheduler == null) {
			listenerScheduler = new ScheduleManager("poller_data_processing", 1);
			haltDataProcessing = false;
		}
		listenerScheduler.scheduleAtDelay(this::processData, 100L);
	}

	public boolean publish(DataContainer object) {
		listenerRegistry = ModuleRegistryHandler.getDataListener();
		if (object != null && (listenerRegistry != null && !listenerRegistry.isEmpty())) {
			return dataQueue.offer(object);
		}
		Logger.getLogger("rcerr").log(Level.SEVERE, "DataContainer is null or listenerRegistry is empty");
		return false;
	}

	private void processData() {
		while (!haltDataProcessing) {
			try {
				// Blocks until a container arrives, so the halt flag is checked again only after
				// one has been handled.
				DataContainer dataContainer = dataQueue.take();
				if (dataContainer != null) {
					notifier.startProcessing(dataContainer);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				Logger.getLogger("rcerr").log(Level.SEVERE, "Processing thread interrupted", e);
				break;
			} catch (Exception e) {
				Logger.getLogger("rcerr").log(Level.SEVERE, "Error while processing data :: " + e.getMessage(), e);
			}
		}
	}

	public void deRegister(int notificationType) {
		if (listenerRegistry != null) {
			listenerRegistry.remove(notificationType);
		}
	}

	public void shutDown() {
		try {
			haltDataProcessing = true;
			if (listenerRegistry != null) {
				listenerRegistry.values().forEach(ModuleDataProcessorIfc::shutDown);
			}
			if (listenerScheduler != null) {
				listenerScheduler.shutdown();
			}
		} finally {
			listenerScheduler = null;
		}
	}
}
