/*
 * Lookup tables from the rule codes stored in a Paper for repeat, reply and review to their
 * Chinese display texts, plus a reverse lookup from a display text back to its code.
 */
package com.dortaro.educloud.tools.paper.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class PaperRules{
	public static Map<String,String> repeatRules = new HashMap<String,String>();
	public static Map<String,String> replyRules = new HashMap<String,String>();
	public static Map<String,String> reviewRules = new HashMap<String,String>();
	static {
		repeatRules.put("Forbid", "不允许重复答题");
		repeatRules.put("Always", "允许重复答题");
		repeatRules.put("Failed", "失败后允许重复答题");

		replyRules.put("None", "不回送答卷");
		replyRules.put("Result", "仅回送分数，不回送用户答案");
		replyRules.put("All", "回送分数和用户答案");

		reviewRules.put("Forbid", "不允许看解析");
		reviewRules.put("Submited", "提交答卷后允许看解析");
		reviewRules.put("Always", "随时可以查看解析");
	}

	/**
	 * Scans the entries one by one and returns the first key whose text equals value, or null when
	 * none does. A null value also returns null, since no stored text equals null.
	 */
	public static String value2code(String value,Map rules){
		for (Iterator itentry = rules.entrySet().iterator(); itentry.hasNext();) {
			Map.Entry<String, String> entry = (Map.Entry<String, String>) itentry.next();
			if(entry.getValue().equals(value)){
				return entry.getKey();
			}
		}
		return null;
	}
}
