/*
 * Turns the first row of a query result into one successful JsonMsg keyed by column labels. Later
 * rows are ignored, and a result with no rows gives an empty message.
 */
package com.dortaro.educloud.common.storage.impl;

import com.dortaro.educloud.common.JsonMsg;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.commons.dbutils.ResultSetHandler;

public class JsonEntityHandler implements ResultSetHandler<JsonMsg> {

	@Override
	public JsonMsg handle(ResultSet rs) throws SQLException {
		JsonMsg entity = JsonMsg.newJsonMsg().setSuccess(true);
		ResultSetMetaData meta = rs.getMetaData();
		int colNum = meta.getColumnCount();
		if (rs.next()) {
			String field = null;
			for(int i=1;i<=colNum;i++){
				// The label follows any column alias given in the query.
				field = meta.getColumnLabel(i);
				entity.put(field, rs.getObject(i));
			}
		}
		return entity;
	}

}
