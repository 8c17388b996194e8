/*
 * Mutable holder for the paging values of an item query: the total count, the index of the first
 * returned item and the ids of the first and last returned items. A caller creates one, passes it
 * as the Metadata handler to a paged item query, which fills it through the setters, and then
 * reads the getters.
 */
package com.dortaro.educloud.api.xmpp;

public class ItemsMetadata implements Metadata{
	
	/**
	 * count: The total count of items available.
	 */
	private int count;
	/**
	 * just like db cursor
	 */
	private int firstIndex;
	
	private String firstId;
	private String lastId;
	
	public static ItemsMetadata newInstance() {
		return new ItemsMetadata();
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	public void setFirstId(String firstId) {
		this.firstId = firstId;
	}
	public void setFirstIndex(int inx) {
		this.firstIndex = inx;
	}
	public void setLastId(String lastId) {
		this.lastId = lastId;
	}
	

	public int getCount() {
		return count;
	}


	public int getFirstIndex() {
		return firstIndex;
	}


	public String getFirstId() {
		return firstId;
	}


	public String getLastId() {
		return lastId;
	}


	@Override
	public String toString() {
		return new StringBuilder("count:").append(count)
			.append(" firstIndex:").append(firstIndex)
			.append(" firstId:").append(firstId)
			.append(" lastId:").append(lastId)
			.toString();
	}
}
