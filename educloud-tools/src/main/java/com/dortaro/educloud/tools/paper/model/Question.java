/*
 * Holds one question of a paper and converts it to and from JSON. The JSONObject constructor fills
 * every field from a parsed object. toString writes the same keys back in the shape that
 * constructor reads. Images and items are ordered lists whose index-based setters replace an
 * existing slot or append at the end. A question built with the no-argument constructor starts
 * with a fresh random id, the default hard value, a score of 1.0 and null lists.
 */
package com.dortaro.educloud.tools.paper.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class Question {

	/**
	 * A new random UUID text for each instance; the JSON constructor replaces it with the stored
	 * id.
	 */
	private String id = UUID.randomUUID().toString();
	private String type;
	private String body;
	private List<String> images;
	private String answer;
	private String hard = "一般";
	/**
	 * Kept when the JSON score is null; the no-argument constructor also starts from it.
	 */
	private float score = 1.0F;
	private String analyse;
	private String tags;
	private List<Item> items;

	public static enum qtype {
		Selection, Choice, Matching, TrueFalse, Other
	}

	public Question() {
	}

	/**
	 * id, type, score, images and items must all be present, because getString, get and
	 * getJSONArray throw a JSONException for a missing key. The images and items arrays may be
	 * empty but not absent.
	 */
	public Question(JSONObject jsonq) throws Exception {
		this.id = jsonq.getString("id");

		this.type = jsonq.getString("type");

		this.body = Paper.getString(jsonq, "body");

		this.answer = Paper.getString(jsonq, "answer");

		this.hard = Paper.getString(jsonq, "hard");

		// A JSON null keeps the default 1.0; a number such as 2 goes through its text "2" and
		// becomes 2.0F.
		Object os = jsonq.get("score");
		if (!os.equals(JSONObject.NULL)) {
			this.score = Float.valueOf(os.toString());
		}

		this.analyse = Paper.getString(jsonq, "analyse");

		this.tags = Paper.getString(jsonq, "tags");

		this.images = new ArrayList<String>();
		JSONArray jsonimgs = jsonq.getJSONArray("images");
		for (int i = 0; i < jsonimgs.length(); i++) {
			String img = jsonimgs.getString(i);
			this.images.add(img);
		}

		// Each element must be an object and is handed to the Item constructor in array order, so
		// list index i is array position i.
		this.items = new ArrayList<Item>();
		JSONArray jsonitems = jsonq.getJSONArray("items");
		for (int i = 0; i < jsonitems.length(); i++) {
			JSONObject jsonitem = jsonitems.getJSONObject(i);
			Item item = new Item(jsonitem);
			this.items.add(item);
		}

	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public List<String> getImages() {
		return images;
	}

	/**
	 * Returns null for a null list or an index at or past the end; a negative index still reaches
	 * get and throws IndexOutOfBoundsException.
	 */
	public String getImage(int index) {
		String img = null;
		if (images != null && images.size() > index) {
			img = images.get(index);
		}
		return img;
	}

	public void setImages(List<String> images) {
		this.images = images;
	}

	/**
	 * An index inside the list replaces that slot; any index at or past the size appends, so index
	 * 5 on a two-image list stores the image at position 2.
	 */
	public void addImages(int index, String img) {
		if (images == null) {
			this.images = new ArrayList<String>();
		}

		if (images.size() > index) {
			images.remove(index);
			images.add(index, img);
		} else {
			images.add(img);
		}

	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getHard() {
		return hard;
	}

	public void setHard(String hard) {
		this.hard = hard;
	}

	public float getScore() {
		return score;
	}

	public void setScore(float score) {
		this.score = score;
	}

	public String getAnalyse() {
		return analyse;
	}

	public void setAnalyse(String analyse) {
		this.analyse = analyse;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public List<Item> getItems() {
		return items;
	}

	/**
	 * Same bounds rule as getImage: null past the end or when there is no list.
	 */
	public Item getItem(int index) {
		Item item = null;
		if (items != null && items.size() > index) {
			item = items.get(index);
		}
		return item;
	}

	/**
	 * Returns null both when the index is out of range and when the list is null, so callers
	 * cannot tell those cases from an item whose description is null.
	 */
	public String getItemDescription(int index) {
		Item item = null;
		if (items != null && items.size() > index) {
			item = items.get(index);
		}
		if (item != null) {
			return item.getDescription();
		}
		return null;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}

	/**
	 * The item's value is set to index + 1 before it is placed, so index 0 gives value 1. The slot
	 * is then replaced or, at or past the size, the item is appended.
	 */
	public void addItem(int index, Item item) {
		if (items == null) {
			this.items = new ArrayList<Item>();
		}
		item.setValue(index + 1);
		if (items.size() > index) {
			items.remove(index);
			items.add(index, item);
		} else {
			items.add(item);
		}
	}

	/**
	 * Builds the JSON text by hand in the key order id, type, body, images, answer, hard, score,
	 * analyse, tags, items. id, type and each image are placed between quotes as they are, while
	 * body and the appendAttribute values get JSON escaping.
	 */
	public String toString() {
		StringBuffer json = new StringBuffer();
		json.append('{');

		json.append('"').append("id").append('"').append(':').append('"')
				.append(getId()).append('"').append(',');

		json.append('"').append("type").append('"').append(':').append('"')
				.append(getType()).append('"').append(',');

		// Quoted with escapes, so a body typed over several lines reads back with its lines.
		json.append('"').append("body").append('"').append(':')
				.append(getBody() == null ? "null" : JSONObject.quote(getBody())).append(',');

		// A null list and an empty list both give [].
		json.append('"').append("images").append('"').append(':').append('[');

		if (images != null && images.size() > 0) {
			json.append('"').append(images.get(0)).append('"');
			for (int i = 1; i < images.size(); i++) {
				json.append(',').append('"').append(images.get(i)).append('"');
			}
		}
		json.append(']').append(',');

		appendAttribute(json, "answer", getAnswer(), false);

		appendAttribute(json, "hard", getHard(), false);

		// The float is boxed and written as its text, for example 1.0, which the constructor reads
		// back through Float.valueOf.
		appendAttribute(json, "score", getScore(), false);

		appendAttribute(json, "analyse", getAnalyse(), false);

		appendAttribute(json, "tags", getTags(), false);

		// Each Item's own toString text is inserted as is, comma separated; items is the last key,
		// so no comma follows its closing bracket.
		json.append('"').append("items").append('"').append(':').append('[');
		if (items != null && items.size() > 0) {
			json.append(items.get(0).toString());
			for (int i = 1; i < items.size(); i++) {
				json.append(',').append(items.get(i).toString());
			}
		}
		json.append(']');

		return json.append('}').toString();
	}

	/**
	 * A null value is written as JSONObject.NULL's text, a String is quoted with JSON escapes, and
	 * other values such as the score use their own text. isEnd false appends the comma that
	 * separates it from the next field.
	 */
	private void appendAttribute(StringBuffer json, String key, Object value,
			boolean isEnd) {
		json.append('"').append(key).append('"').append(':');
		if (value == null) {
			json.append(JSONObject.NULL);
		} else if (value instanceof String) {
			json.append(JSONObject.quote((String) value));
		} else {
			json.append(value);
		}

		if (!isEnd) {
			json.append(',');
		}
	}

}
