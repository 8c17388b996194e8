/*
 * Builds a JSON response text by hand from a success flag and a map of results. Callers create one
 * through the static factory, chain put and setSuccess calls, then call toString, which wraps the
 * result map through the recursive map2json and list2json helpers. Maps, Lists and Strings nested
 * in values are rendered as JSON objects, arrays and quoted strings.
 */
package com.dortaro.educloud.common;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONObject;

public final class JsonMsg {

	private boolean success;
	
	private  Map result = new HashMap();
	
	private JsonMsg() {	
	}


	public static  JsonMsg newJsonMsg()
	{
		return new JsonMsg();
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	public boolean isEmpty(){
		return result.isEmpty();
	}

	public JsonMsg setSuccess(boolean success) {
		this.success = success;
		return this;
	}

	public JsonMsg put(String key,Object val){
		result.put(key, val);
		return this;
	}
	
	public Object get(String key)
	{
		return result.get(key);
	}
	
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append('{');
		// An empty result prints as an empty string, so a message with no put calls and success
		// true gives {"result":"","success":true}.
		if(result.size()>0){
			sb.append("\"result\":").append(map2json(result));
		}else{
			sb.append("\"result\":\"\"");
		}
		sb.append(',').append("\"success\":").append(success).append('}');
		return sb.toString();
	}
	
	/**
	 * Nested Maps and Lists recurse. Keys and Strings are quoted with JSON escapes. Anything else
	 * goes through append, so null prints as the bare word null.
	 */
	private String map2json(Map map){
		StringBuilder sb = new StringBuilder();
		Object fval = null;
		String key = null;
		Iterator itkeys = map.keySet().iterator();
		sb.append('{');
		boolean isfirst = true;
		while(itkeys.hasNext()){
			if(isfirst)
				isfirst = false;
			else
				sb.append(',');
			// Keys must be Strings; any other key type fails this cast with a ClassCastException.
			key = (String)itkeys.next();
			fval = map.get(key);
			sb.append(JSONObject.quote(key)).append(':');
			if(fval instanceof Map){
				sb.append(map2json((Map)fval));
			}else if(fval instanceof List){
				sb.append(list2json((List)fval));
			}else if(fval instanceof String){
				sb.append(JSONObject.quote((String)fval));
			}else{	
				sb.append(fval);
			}
		}
		sb.append('}');
		return sb.toString();
	}
	
	/**
	 * Renders each element the same way map2json renders values, in the list's own order, joined
	 * by commas.
	 */
	private String list2json(List list){
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		boolean isfirst = true;
		for(Object o : list){
			if(isfirst)
				isfirst = false;
			else
				sb.append(',');
			if(o instanceof Map){
				sb.append(map2json((Map)o));
			}else if(o instanceof List){
				sb.append(list2json((List)o));
			}else if(o instanceof String){
				sb.append(JSONObject.quote((String)o));
			}else{	
				sb.append(o);
			}
		}
		sb.append(']');
		return sb.toString();
	}
}
