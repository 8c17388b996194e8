package com.dortaro.educloud.tools.paper.model;

import org.codehaus.jettison.json.JSONObject;

/**
 * An option of a question: its mark (A-D, 1-4, 正确/错误) as id, its kind, its text and its value
 * (the option's position + 1).
 */
public class Item {

	public static enum type {
		Select, Choice, Source, Target
	}

	private String id;
	// Not named type: Item.type names the enum.
	private String itemType;
	private String description;
	private int value;

	public Item() {
	}

	public Item(JSONObject jsonitem) throws Exception {
		this.id = jsonitem.getString("id");
		this.itemType = jsonitem.getString("type");
		this.description = Paper.getString(jsonitem, "description");
		this.value = jsonitem.getInt("value");
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return itemType;
	}

	public void setType(String type) {
		this.itemType = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	/**
	 * Written like Question.toString: the text quoted with JSON escapes, null as the bare word.
	 */
	public String toString() {
		StringBuffer json = new StringBuffer();
		json.append('{');
		json.append("\"id\":\"").append(id).append("\",");
		json.append("\"type\":\"").append(itemType).append("\",");
		json.append("\"description\":").append(description == null ? "null" : JSONObject.quote(description)).append(',');
		json.append("\"value\":").append(value);
		return json.append('}').toString();
	}
}
