package com.dortaro.educloud.common.storage.impl;

import com.dortaro.educloud.common.CacheMap;
import com.dortaro.educloud.common.storage.CacheStorageAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheStorageAdapterImpl implements CacheStorageAdapter {
	
	/**
	 * Static, so all adapter instances hand out the same per-subject caches.
	 */
	private static Map<String,CacheMap> caches = new ConcurrentHashMap<String, CacheMap>();

	
	public CacheMap findCached(String subject) {
        if(!caches.containsKey(subject)){
        	CacheMap cache = new CacheMapImpl(subject);
        	caches.put(subject, cache);
        }
		return caches.get(subject);
	}

}
