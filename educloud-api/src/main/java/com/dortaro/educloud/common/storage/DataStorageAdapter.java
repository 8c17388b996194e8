/*
 * Supplies the JDBC data source and generates new string identifiers for records.
 */
package com.dortaro.educloud.common.storage;

import javax.sql.DataSource;

/**
 * 数据存储适配器
 * 
 */
public interface DataStorageAdapter {
	
	DataSource getDataSource();
	
	String newId();
	
}
