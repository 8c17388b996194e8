package com.dortaro.educloud.common.storage.impl;

import com.dortaro.educloud.common.CacheMap;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CacheMapImpl implements CacheMap {
	
	/**
	 * One entry map per subject, so equal keys of different subjects do not collide.
	 */
	private final Map<String,CacheEntity> entityCaches = new ConcurrentHashMap<String, CacheEntity>();
	
	/**
	 * Holds only keys added with a positive expiry, in insertion order, for the eviction thread.
	 */
	private Queue<String> keyQueue = new ConcurrentLinkedQueue<String>();
	
	private String subject = "";
	
	public CacheMapImpl(String subject){
		this.subject = subject;
		// Each instance starts its own eviction thread, a daemon that ends when interrupted.
		doExpire();
	}
	
	public String getSubject(){
		return this.subject;
	}
	

	/**
	 * Reads slide the expiry forward, but only while this instance has timed keys queued. An entry
	 * past its expiry is removed by the read, before the eviction thread reaches it.
	 */
	public boolean containsKey(String key) {
		if(keyQueue.size()>0){
			CacheEntity entity = entityCaches.get(key);
			if(entity!=null && entity.isExpiry())
				remove(key);
			else if(entity!=null)
				entity.resetExpiry();
		}
		return entityCaches.containsKey(key);
	}

	
	public Object remove(String key) {
		keyQueue.remove(key);
		CacheEntity entity = entityCaches.remove(key);
		if(entity==null || entity.isExpiry())
			return null;
		return entity.get();
	}


	public Object get(String key) {
		if(keyQueue.size()>0){
			CacheEntity entity = entityCaches.get(key);
			if(entity==null)
				return null;
			if(entity.isExpiry()){
				remove(key);
				return null;
			}
			entity.resetExpiry();
			return entity.get();
		}
		CacheEntity entity = entityCaches.get(key);
		if(entity==null)
			return null;
		return entity.get();
	}
	

	public void add(String key, Object val) {
		CacheEntity entity = new CacheEntity(val, 0L);
		entityCaches.put(key, entity);
	}


	public void add(String key, Object val, long expiry) {
		CacheEntity entity = new CacheEntity(val, expiry);
		entityCaches.put(key, entity);
		if(expiry>0)
			keyQueue.add(key);
	}
	
	// background thread evicting expired entries from the key queue
	private void doExpire(){
		Thread thread = new Thread(){
			public void run(){
				while(true){
					try{
						// Every queued key is checked on each half-second pass, so a key that lives
						// longer (or was added again without expiry) holds back none behind it.
						if(!keyQueue.isEmpty()){
							for(String key : keyQueue){
								CacheEntity entity = entityCaches.get(key);
								if(entity==null || entity.isExpiry()){
									keyQueue.remove(key);
									entityCaches.remove(key);
								}
							}
						}else{
							sleep(1000);
							Thread.yield();
						}
					}catch(InterruptedException e){
						return;
					}catch(Exception e){e.printStackTrace();}
					try {
						sleep(500);
						Thread.yield();
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		// A daemon, so the eviction threads of the caches never keep the program alive.
		thread.setDaemon(true);
		thread.start();
	}

}
