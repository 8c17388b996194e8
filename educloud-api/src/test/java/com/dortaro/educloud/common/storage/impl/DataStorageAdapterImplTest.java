/*
 * Uses the pooled DataSource from DataStorageAdapterImpl to create a table and query it.
 * JsonEntityHandler turns one row into a JsonMsg keyed by column label, and no row gives an
 * empty-string result. JsonListHandler gives one JsonMsg per row, and newId differs between calls.
 */
package com.dortaro.educloud.common.storage.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.dortaro.educloud.common.JsonMsg;

import java.util.List;

import org.apache.commons.dbutils.QueryRunner;
import org.junit.Test;

/**
 * Runs against the MariaDB named by the shipped ecapi.properties (started by .ci/run).
 */
public class DataStorageAdapterImplTest {

	@Test
	public void pooledQueriesGiveJsonRows() throws Exception {
		DataStorageAdapterImpl adapter = new DataStorageAdapterImpl();
		QueryRunner run = new QueryRunner(adapter.getDataSource());
		run.update("drop table if exists ec_test");
		run.update("create table ec_test(id int primary key, name varchar(32))");
		run.update("insert into ec_test values(?,?),(?,?)", 1, "甲", 2, "乙");

		// The alias "title" becomes the key, so the handler takes the column label, not the
		// table's column name.
		JsonMsg one = run.query("select name as title from ec_test where id=?", new JsonEntityHandler(), 2);
		assertEquals("{\"result\":{\"title\":\"乙\"},\"success\":true}", one.toString());
		JsonMsg none = run.query("select name from ec_test where id=?", new JsonEntityHandler(), 9);
		assertEquals("{\"result\":\"\",\"success\":true}", none.toString());
		// Text with quotes, backslashes and line breaks stays one JSON string.
		String text = "say \"hi\"\\\nbye";
		// The output is parsed back with Jettison, and the exact text is recovered both from a
		// plain value and from a list element.
		JsonMsg quoted = JsonMsg.newJsonMsg().put("name", text).put("list", List.of(text));
		org.codehaus.jettison.json.JSONObject parsed = new org.codehaus.jettison.json.JSONObject(quoted.toString());
		assertEquals(text, parsed.getJSONObject("result").getString("name"));
		assertEquals(text, parsed.getJSONObject("result").getJSONArray("list").getString(0));

		List rows = run.query("select id, name from ec_test order by id", new JsonListHandler());
		assertEquals(2, rows.size());
		assertEquals("甲", ((JsonMsg) rows.get(0)).get("name"));
		// Numbers keep their type: id comes back as the Integer 2, not the text "2".
		assertEquals(2, ((JsonMsg) rows.get(1)).get("id"));
		run.update("drop table ec_test");

		assertNotEquals(adapter.newId(), adapter.newId());
	}
}
