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
		// Each instance starts its own eviction thread, which loops forever.
		doExpire();
	}
	
	public String getSubject(){
		return this.subject;
	}
	

	/**
	 * Reads slide the expiry forward, but only while this instance has timed keys queued.
	 */
	public boolean containsKey(String key) {
		if(keyQueue.size()>0){
			CacheEntity entity = entityCaches.get(key);
			if(entity!=null)
				entity.resetExpiry();
		}
		return entityCaches.containsKey(key);
	}

	
	public Object remove(String key) {
		keyQueue.remove(key);
		CacheEntity entity = entityCaches.remove(key);
		if(entity==null)
			return null;
		return entity.get();
	}


	public Object get(String key) {
		if(keyQueue.size()>0){
			CacheEntity entity = entityCaches.get(key);
			if(entity==null)
				return null;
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
	
	// background thread evicting expired entries from the head of the key queue
	private void doExpire(){
		new Thread(){
			public void run(){
				while(true){
					try{
						// Only the head is checked, so an expired key waits until every key ahead
						// of it leaves. At most one key goes per half-second pass.
						if(!keyQueue.isEmpty()){
							String key = keyQueue.peek();
							CacheEntity entity = entityCaches.get(key);
							if(entity==null || entity.isExpiry()){
								key = keyQueue.poll();
								entityCaches.remove(key);
							}
						}else{
							sleep(1000);
							Thread.yield();
						}
					}catch(Exception e){e.printStackTrace();}
					try {
						sleep(500);
						Thread.yield();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

}
