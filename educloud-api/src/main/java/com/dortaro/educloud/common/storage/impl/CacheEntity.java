/*
 * Holds one cached value with its lifetime in milliseconds, where zero means it never expires.
 */
package com.dortaro.educloud.common.storage.impl;

import java.io.Serializable;

public class CacheEntity implements Serializable{
	
	private static final long serialVersionUID = 994L;
	
	private long expirytime = 0L;
	
	private long expiry = 0L;
	
	private Object obj;
	
	CacheEntity(Object obj,long expiry){
		this.expiry = expiry;
		this.obj = obj;
		if(expiry!=0)
			expirytime = System.currentTimeMillis() + expiry;
		else
			expirytime = 0L;
	}
	
	/**
	 * Restarts the lifetime from now, so with expiry 5000 a read at time T moves the expiry to
	 * T+5000.
	 */
	void resetExpiry(){
		if(expiry>0)
			expirytime = System.currentTimeMillis() + expiry;	
		else
			expirytime = 0L;
	}
	
	boolean isExpiry(){
		if(expirytime==0)
			return false;
		long cur = System.currentTimeMillis();
		if(cur>=expirytime)
			return true;
		else
			return false;
	}
	
	Object get(){
		return obj;
	}
}
