package com.me.itomagent.cache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceCacheHandler {

    private static final Logger LOGGER = Logger.getLogger("rcout");
    private static final String DEVICE_CACHE = "DEVICE_CACHE";
    private static DeviceCacheHandler instance = null;

    private DeviceCacheHandler() {
    }

    public static synchronized DeviceCacheHandler getInstance() {
        if (instance == null) {
            instance = new DeviceCacheHandler();
        }
        return instance;
    }

    private Map<Object, Object> cache() {
        return ITOMCache.getInstance().getCache(DEVICE_CACHE);
    }

    // Device ids come from the server as Long or String; null when it is not a number.
    public static Long toDeviceId(Object id) {
        if (id instanceof Long) {
            return (Long) id;
        }
        try {
            return Long.valueOf(String.valueOf(id).trim());
        } catch (NumberFormatException e) {
            LOGGER.log(Level.WARNING, "DeviceCacheHandler :: invalid device id : {0}", id);
            return null;
        }
    }

    public synchronized void loadDeviceDetails(Map devMap) {
        if (devMap == null) {
            return;
        }
        for (Object entryObj : devMap.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            Long id = toDeviceId(entry.getKey());
            if (id == null) {
                continue;
            }
            if (!(entry.getValue() instanceof Map)) {
                LOGGER.log(Level.WARNING, "DeviceCacheHandler :: properties of device {0} are not a Map, skipped", id);
                continue;
            }
            cache().put(id, new HashMap<Object, Object>((Map) entry.getValue()));
        }
        LOGGER.log(Level.INFO, "DeviceCacheHandler :: devices in cache : {0}", cache().size());
    }

    public synchronized void updateDeviceDetails(Map devMap) {
        if (devMap == null) {
            return;
        }
        for (Object entryObj : devMap.entrySet()) {
            Map.Entry entry = (Map.Entry) entryObj;
            Long id = toDeviceId(entry.getKey());
            if (id == null || !(entry.getValue() instanceof Map)) {
                continue;
            }
            Map<Object, Object> merged = new HashMap<>();
            Map old = (Map) cache().get(id);
            if (old != null) {
                merged.putAll(old);
            }
            merged.putAll((Map) entry.getValue());
            cache().put(id, merged);
        }
    }

    public synchronized void removeDevices(List<Long> ids) {
        if (ids == null) {
            return;
        }
        for (Object o : ids) {
            Long id = toDeviceId(o);
            if (id != null) {
                cache().remove(id);
            }
        }
    }

    public Map getDevice(Long id) {
        return (Map) cache().get(id);
    }

    public Set<Long> getDeviceIds() {
        Set<Long> ids = new HashSet<>();
        for (Object key : cache().keySet()) {
            ids.add((Long) key);
        }
        return ids;
    }
}
