/*
 * Builds one shared DBCP connection pool from configuration properties on first use and returns it
 * to every caller. It also issues random UUID strings as record identifiers. The pool is held in a
 * static field, so all instances share it. The first getDataSource call reads the settings and
 * applies defaults for pool sizes and eviction timing, and later calls return the same pool.
 */
package com.dortaro.educloud.common.storage.impl;

import com.dortaro.educloud.common.ConfigFactory;
import com.dortaro.educloud.common.storage.DataStorageAdapter;

import java.util.UUID;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

public class DataStorageAdapterImpl implements DataStorageAdapter {

	private static BasicDataSource _DataSource = null;

	public DataStorageAdapterImpl() {
	}

	@Override
	public DataSource getDataSource() {
		// One lock for all instances, so concurrent first calls build a single pool.
		synchronized (DataStorageAdapterImpl.class) {
			if (_DataSource == null) {
				String driverClassName = ConfigFactory.getProperty("mysql.connection.driver_class");
				String url = ConfigFactory.getProperty("mysql.connection.url");
				String username = ConfigFactory.getProperty("mysql.connection.username");
				String password = ConfigFactory.getProperty("mysql.connection.password");
				String maxActive = ConfigFactory.getProperty("pool.maxActive");
				String initialSize = ConfigFactory.getProperty("pool.initialSize");		
				String maxIdle = ConfigFactory.getProperty("pool.maxIdle");
				String minIdle = ConfigFactory.getProperty("pool.minIdle");
				String minEvictableIdleTimeMillis = ConfigFactory.getProperty("pool.minEvictableIdleTimeMillis");
				String timeBetweenEvictionRunsMillis = ConfigFactory.getProperty("pool.timeBetweenEvictionRunsMillis");

				// Pool settings that are not configured fall back to defaults of 30 active, 2
				// initial, 10 maximum idle and 2 minimum idle.
				maxActive = maxActive == null ? "30" : maxActive;
				initialSize = initialSize == null ? "2" : initialSize;
				maxIdle = maxIdle == null ? "10" : maxIdle;
				minIdle = minIdle == null ? "2" : minIdle;
				// 25200000 ms is seven hours of idleness before a connection can be evicted, and
				// 300000 ms is five minutes between eviction runs.
				minEvictableIdleTimeMillis =  minEvictableIdleTimeMillis == null ? "25200000" : minEvictableIdleTimeMillis;
				timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis == null ? "300000" : timeBetweenEvictionRunsMillis;
			
				_DataSource = new BasicDataSource();
				_DataSource.setUrl(url);
				_DataSource.setDriverClassName(driverClassName);
				_DataSource.setUsername(username);
				_DataSource.setPassword(password);
				// Integer.valueOf throws NumberFormatException when a pool setting is not a whole
				// number.
				_DataSource.setMaxActive(Integer.valueOf(maxActive));
				_DataSource.setInitialSize(Integer.valueOf(initialSize));
				_DataSource.setMaxIdle(Integer.valueOf(maxIdle));
				_DataSource.setMinIdle(Integer.valueOf(minIdle));
				_DataSource.setMinEvictableIdleTimeMillis(Long.valueOf(minEvictableIdleTimeMillis));
				_DataSource.setTimeBetweenEvictionRunsMillis(Long.valueOf(timeBetweenEvictionRunsMillis));
			
			}
		}
		return _DataSource;
	}

	/**
	 * Each id is a random type 4 UUID in its 36-character hyphenated form.
	 */
	public String newId() {
		UUID uuid = UUID.randomUUID();
		return uuid.toString();
	}

}
