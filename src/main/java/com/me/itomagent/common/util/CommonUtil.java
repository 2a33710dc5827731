package com.me.itomagent.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public class CommonUtil {

    private static CommonUtil instance = null;

    private final Map<Long, NavigableMap<Long, String>> pollerKeys = new HashMap<>();
    private final Map<Long, NavigableMap<Long, String>> serverKeys = new HashMap<>();
    private volatile boolean isRemoteCollector = false;
    private volatile String rootDir = null;

    private CommonUtil() {
    }

    public static synchronized CommonUtil getInstance() {
        if (instance == null) {
            instance = new CommonUtil();
        }
        return instance;
    }

    public void setIsRemoteCollector(boolean isRemoteCollector) {
        this.isRemoteCollector = isRemoteCollector;
    }

    public boolean isRemoteCollectorInstance() {
        return isRemoteCollector;
    }

    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }

    public synchronized void addEncyptionKeys(long sensorId, NavigableMap<Long, String> pollerKeyMap, NavigableMap<Long, String> serverKeyMap) {
        if (pollerKeyMap != null) {
            pollerKeys.computeIfAbsent(sensorId, k -> new TreeMap<>()).putAll(pollerKeyMap);
        }
        if (serverKeyMap != null) {
            serverKeys.computeIfAbsent(sensorId, k -> new TreeMap<>()).putAll(serverKeyMap);
        }
    }

    public synchronized Long getLatestPollerEncryptionKeyID(long sensorId) {
        return latestKeyID(pollerKeys.get(sensorId));
    }

    public synchronized Long getLatestServerEncryptionKeyID(long sensorId) {
        return latestKeyID(serverKeys.get(sensorId));
    }

    public synchronized String getPollerEncryptionKey(long sensorId, long keyId) {
        NavigableMap<Long, String> keys = pollerKeys.get(sensorId);
        return keys == null ? null : keys.get(keyId);
    }

    public synchronized String getServerEncryptionKey(long sensorId, long keyId) {
        NavigableMap<Long, String> keys = serverKeys.get(sensorId);
        return keys == null ? null : keys.get(keyId);
    }

    private static Long latestKeyID(NavigableMap<Long, String> keys) {
        return (keys == null || keys.isEmpty()) ? null : keys.lastKey();
    }
}
