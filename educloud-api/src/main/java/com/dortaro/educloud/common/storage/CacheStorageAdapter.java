/*
 * Hands out the cache map that belongs to a given subject string.
 */
package com.dortaro.educloud.common.storage;

import com.dortaro.educloud.common.CacheMap;

public interface CacheStorageAdapter {
	
	CacheMap findCached(String subject);

}
