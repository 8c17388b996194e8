/*
 * Receiver for the paging values that a paged item query copies out of its reply.
 */
package com.dortaro.educloud.api.xmpp;

public interface Metadata {
	
	public abstract void setCount(int count);
	public abstract void setFirstId(String firstId);
	public abstract void setFirstIndex(int inx);
	public abstract void setLastId(String lastId);
}
