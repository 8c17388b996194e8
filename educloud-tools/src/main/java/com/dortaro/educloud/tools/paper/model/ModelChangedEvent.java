package com.dortaro.educloud.tools.paper.model;

/**
 * A change of the paper model. The type is the code Paper gives: 0 refresh, 3 add, 5 update, 7
 * remove. index is the editor page index of the question.
 */
public class ModelChangedEvent {

	private int type;
	private int index;
	private Object oldValue;
	private Object newValue;

	public ModelChangedEvent(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Object getOldValue() {
		return oldValue;
	}

	public void setOldValue(Object oldValue) {
		this.oldValue = oldValue;
	}

	public Object getNewValue() {
		return newValue;
	}

	public void setNewValue(Object newValue) {
		this.newValue = newValue;
	}
}
