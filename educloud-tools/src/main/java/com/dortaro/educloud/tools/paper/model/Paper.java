/*
 * Holds one paper: its settings, its rule values and an ordered list of Question objects. The
 * constructor reads these from JSON, and toString writes them back as JSON text. The constructor
 * does not read catalog or target, and toString writes empty strings for author, catalog and
 * target. add, remove and update change the question list. When a listener has been set, they also
 * report the change to it as a ModelChangedEvent that carries the index and the old or new
 * question.
 */
package com.dortaro.educloud.tools.paper.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class Paper {
	/**
	 * A new paper gets a random id; the JSON constructor overwrites it.
	 */
	private String id = UUID.randomUUID().toString();
	private String name;
	private String type;
	private String catalog;
	private String description;
	private String target;
	private Float max;
	private Float pass;
	private String enter;
	/**
	 * These defaults are keys of the maps in PaperRules; the JSON constructor replaces them with
	 * whatever the rules object holds, null included.
	 */
	private String repeat = "Always";
	private String startTime;
	private String overTime;
	private String reply = "All";
	private String review = "Always";
	private List<Question> questions = new ArrayList<Question>();
	private ModelChangedListener listener = null;
	
	public Paper(){
	}
	
	/**
	 * Every key read here must be present, or the JSON library throws: id, name, type, desc, max,
	 * questions and rules, and within rules pass, enter, repeat, startTime, overTime, reply and
	 * review. name, desc and the rule texts may be JSON null. Questions are built by Question's
	 * own JSON constructor in array order.
	 */
	public Paper(JSONObject jsonobj) throws Exception {
		id = jsonobj.getString("id");
		name = getString(jsonobj, "name");
		type = jsonobj.getString("type");
		description = getString(jsonobj, "desc");
		// A JSON null max leaves the field null; otherwise its text form is parsed, so 100 becomes
		// 100.0f and a quoted "80" works too.
		Object mo = jsonobj.get("max");
		if(!mo.equals(JSONObject.NULL)){
			max = Float.valueOf(mo.toString());
		}
		JSONArray jsonques = jsonobj.getJSONArray("questions");
		questions = new ArrayList<Question>();
		for (int i = 0; i < jsonques.length(); i++) {
			JSONObject jsonq = jsonques.getJSONObject(i);
			Question ques = new Question(jsonq);
			questions.add(ques);
		}
		JSONObject rules = jsonobj.getJSONObject("rules");
		if (rules != null) {
			Object po = rules.get("pass");
			if(!po.equals(JSONObject.NULL)){
				pass = Float.valueOf(po.toString());
			}
			enter = getString(rules, "enter");
			repeat = getString(rules, "repeat");
			// startTime and overTime are kept as raw strings, with no date parsing.
			startTime = getString(rules, "startTime");
			overTime = getString(rules, "overTime");
			reply = getString(rules, "reply");
			review = getString(rules, "review");
		}
	}
	
	/**
	 * A JSON null reads back as null, not as the text "null"; a missing key still throws. Question
	 * and Item read their text fields through it too.
	 */
	static String getString(JSONObject obj, String key) throws Exception {
		return obj.get(key).equals(JSONObject.NULL) ? null : obj.getString(key);
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	public String getCatalog() {
		return catalog;
	}
	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getTarget() {
		return target;
	}
	public void setTarget(String target) {
		this.target = target;
	}
	public Float getMax() {
		return max;
	}
	public void setMax(Float max) {
		this.max = max;
	}
	public Float getPass() {
		return pass;
	}
	public void setPass(Float pass) {
		this.pass = pass;
	}
	public String getEnter() {
		return enter;
	}
	public void setEnter(String enter) {
		this.enter = enter;
	}
	public String getRepeat() {
		return repeat;
	}
	public void setRepeat(String repeat) {
		this.repeat = repeat;
	}
	
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getOverTime() {
		return overTime;
	}
	public void setOverTime(String overTime) {
		this.overTime = overTime;
	}
	public String getReply() {
		return reply;
	}
	public void setReply(String reply) {
		this.reply = reply;
	}
	public String getReview() {
		return review;
	}
	public void setReview(String review) {
		this.review = review;
	}
	
	/**
	 * Only one listener is kept; a later call replaces the earlier one.
	 */
	public void addChangedListener(ModelChangedListener listener) {
		this.listener = listener;
	}
	
	public List<Question> getQuestions() {
		return questions;
	}
	
	public int getQueNum() {
		return questions.size();
	}
	
	/**
	 * index is the editor page index: page 0 is the title page, so question index - 1 comes there.
	 */
	public void add(int index, Question que) {
		questions.add(index - 1, que);
		if(listener!=null){
			// The event keeps the page index, so the listener sees index, not index - 1.
			ModelChangedEvent e = new ModelChangedEvent(3);
			e.setNewValue(que);
			e.setIndex(index);
			listener.onAdd(e);
		}
	}
	
	/**
	 * Like add, index is a page index: remove(1) takes the first question, and remove(0) makes the
	 * list throw IndexOutOfBoundsException.
	 */
	public Question remove(int index) {
		Question q = questions.remove(index-1);
		if(listener!=null){
			ModelChangedEvent e = new ModelChangedEvent(7);
			e.setOldValue(q);
			e.setIndex(index);
			listener.onRemove(e);
		}
		return q;
	}
	
	/**
	 * Unlike add and remove, index goes to the list unchanged, so update(0, q) replaces the first
	 * question; the event carries both the old question and the new one.
	 */
	public void update(int index, Question que) {
		Question oldQ = questions.remove(index);
		questions.add(index, que);
		if(listener!=null){
			ModelChangedEvent e = new ModelChangedEvent(5);
			e.setOldValue(oldQ);
			e.setNewValue(que);
			e.setIndex(index);
			listener.onUpdate(e);
		}
	}
	
	/**
	 * Reports the whole paper as the new value through onUpdate, with no index; a listener must
	 * have been set first.
	 */
	public void dispatchChangedEvent(){
		ModelChangedEvent e = new ModelChangedEvent(0);
		e.setNewValue(this);
		listener.onUpdate(e);
	}
	
	/**
	 * Builds the JSON by hand with the keys the constructor reads, plus author, catalog and target
	 * as empty strings. id and type are written between quotes as they are, while name goes
	 * through JSONObject.quote.
	 */
	public String toString() {
		StringBuffer json = new StringBuffer();
		json.append('{');
		json.append('"').append("id").append('"').append(':').append('"').append(this.getId()).append('"').append(',');
		json.append('"').append("name").append('"').append(':').append(this.getName() == null ? "null" : JSONObject.quote(this.getName())).append(',');
		json.append('"').append("type").append('"').append(':').append('"').append(this.getType()).append('"').append(',');
		json.append('"').append("author").append('"').append(':').append('"').append('"').append(',');
		json.append('"').append("catalog").append('"').append(':').append('"').append('"').append(',');
		appendAttribute(json, "desc", this.getDescription(), false); 
		json.append('"').append("target").append('"').append(':').append('"').append('"').append(',');
		appendAttribute(json, "max", this.getMax(), false); 
		
		// Questions are joined with commas using their own toString, so an empty list gives
		// "questions":[].
		json.append('"').append("questions").append('"').append(':').append('[');
		if(questions.size()>0){
			json.append(questions.get(0).toString());
			for(int i=1;i<questions.size();i++){
				json.append(',');
				json.append(questions.get(i).toString());
			}
		}
		json.append(']').append(',');
		json.append('"').append("rules").append('"').append(':').append('{');
		appendAttribute(json, "pass", this.getPass(), false);
		appendAttribute(json, "enter", this.getEnter(), false);
		appendAttribute(json, "repeat", this.getRepeat(), false);
		appendAttribute(json, "startTime", this.getStartTime(), false);
		appendAttribute(json, "overTime", this.getOverTime(), false);
		appendAttribute(json, "reply", this.getReply(), false);
		// review is the only entry written with isEnd true, so the rules object has no trailing
		// comma.
		appendAttribute(json, "review", this.getReview(), true);
		json.append('}');
		
		return json.append("}").toString();
	}

	/**
	 * null becomes the literal null, a String is quoted with JSON escapes (so a backslash reads back
	 * as typed), and anything else is written as its toString, e.g. a Float pass of 60 gives 60.0.
	 * isEnd leaves off the trailing comma for the last entry.
	 */
	private void appendAttribute(StringBuffer json, String key, Object value, boolean isEnd) {
		json.append('"').append(key).append('"').append(':');
		if(value==null){
			json.append("null");
		}else{
			if(value instanceof String){
				json.append(JSONObject.quote((String) value));
			}else{
				json.append(value);
			}
		}
		if(!isEnd) json.append(',');
	}
}
