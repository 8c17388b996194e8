/*
 * Stores objects by string key, each entry optionally given an expiry.
 */
package com.dortaro.educloud.common;

public interface CacheMap {
	
	boolean containsKey(String key);
	
	Object remove(String key);
	
	Object get(String key);
	
	void add(String key, Object val);
	
	void add(String key,Object val,long expiry);

}
