/*
 * Turns every row of a query result into a successful JsonMsg keyed by column name, returning them
 * in row order. A result with no rows gives an empty list.
 */
package com.dortaro.educloud.common.storage.impl;

import com.dortaro.educloud.common.JsonMsg;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.dbutils.ResultSetHandler;

public class JsonListHandler implements ResultSetHandler<List> {

	@Override
	public List handle(ResultSet rs) throws SQLException {
		List result = new ArrayList();
		ResultSetMetaData meta = rs.getMetaData();
		int colNum = meta.getColumnCount();
		while (rs.next()) {
			JsonMsg entity = JsonMsg.newJsonMsg().setSuccess(true);
			String field = null;
			for(int i=1;i<=colNum;i++){
				// Keys come from getColumnName, so they follow the column name the driver reports.
				field = meta.getColumnName(i);
				entity.put(field, rs.getObject(i));
			}
			result.add(entity);
		}
		return result;
	}
}
