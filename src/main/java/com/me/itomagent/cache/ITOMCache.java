package com.me.itomagent.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ITOMCache {

    private static ITOMCache instance = null;
    private final Map<String, Map<Object, Object>> caches = new ConcurrentHashMap<>();

    private ITOMCache() {
    }

    public static synchronized ITOMCache getInstance() {
        if (instance == null) {
            instance = new ITOMCache();
        }
        return instance;
    }

    public Map<Object, Object> getCache(String name) {
        return caches.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }
}
