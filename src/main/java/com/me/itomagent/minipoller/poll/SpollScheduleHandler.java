package com.me.itomagent.minipoller.poll;

import com.me.itomagent.cache.DeviceCacheHandler;
import com.me.itomagent.remotecollector.scheduler.ScheduleManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SpollScheduleHandler {

    private static final Logger LOGGER = Logger.getLogger("rcout");
    private static final long INITIAL_DELAY_MS = 1000L;
    private static final long DEFAULT_INTERVAL_SEC = 300L;
    private static SpollScheduleHandler instance = null;

    private final ScheduleManager scheduler = new ScheduleManager("spoll_scheduler-%d", 2);
    private final Map<Long, Runnable> tasks = new ConcurrentHashMap<>();

    private SpollScheduleHandler() {
    }

    public static synchronized SpollScheduleHandler getInstance() {
        if (instance == null) {
            instance = new SpollScheduleHandler();
        }
        return instance;
    }

    public void startScheduler() {
        for (Long id : DeviceCacheHandler.getInstance().getDeviceIds()) {
            scheduleDevice(id);
        }
        LOGGER.log(Level.INFO, "SpollScheduleHandler :: status poll scheduled for {0} devices", tasks.size());
    }

    // The caller builds the list from a Map's keys: the elements may be Long or String.
    public void addDevicesToScheduler(List<String> ids) {
        if (ids == null) {
            return;
        }
        for (Object o : ids) {
            Long id = DeviceCacheHandler.toDeviceId(o);
            if (id != null) {
                scheduleDevice(id);
            }
        }
    }

    public void removeDevicesFromScheduler(List<Long> ids) {
        if (ids == null) {
            return;
        }
        for (Object o : ids) {
            Long id = DeviceCacheHandler.toDeviceId(o);
            if (id != null) {
                cancelDevice(id);
            }
        }
    }

    private synchronized void scheduleDevice(Long id) {
        cancelDevice(id);
        long interval = getPollInterval(id);
        Runnable task = () -> SpollDataCollector.getInstance().pollDevice(id);
        tasks.put(id, task);
        scheduler.scheduleWithFixedDelay(task, INITIAL_DELAY_MS, interval * 1000L);
        LOGGER.log(Level.FINE, "SpollScheduleHandler :: device {0} scheduled every {1} s", new Object[]{id, interval});
    }

    private synchronized void cancelDevice(Long id) {
        Runnable old = tasks.remove(id);
        if (old != null) {
            scheduler.cancel(old);
        }
    }

    private long getPollInterval(Long id) {
        Map device = DeviceCacheHandler.getInstance().getDevice(id);
        Object value = device == null ? null : device.get("pollInterval");
        if (value != null) {
            try {
                long interval = Long.parseLong(String.valueOf(value).trim());
                if (interval > 0) {
                    return interval;
                }
            } catch (NumberFormatException e) {
                LOGGER.log(Level.WARNING, "SpollScheduleHandler :: invalid pollInterval {0} for device {1}", new Object[]{value, id});
            }
        }
        return DEFAULT_INTERVAL_SEC;
    }
}
