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
		// Built at most once per subject, even when several threads ask for a new one together.
		return caches.computeIfAbsent(subject, CacheMapImpl::new);
	}

}
