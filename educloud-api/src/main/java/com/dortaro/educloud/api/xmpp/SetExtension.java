package com.dortaro.educloud.api.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * The paging "set" element of an items reply: the first item's index and id, the last id and the
 * count of all items. SetProvider fills it; XmsNode copies it into a Metadata.
 */
public class SetExtension implements PacketExtension {

	private int count;
	private int firstIndex;
	private String firstId;
	private String lastId;

	public String getElementName() {
		return "set";
	}

	public String getNamespace() {
		return "http://jabber.org/protocol/pubsub";
	}

	public String toXML() {
		StringBuilder sb = new StringBuilder("<set>");
		if (firstId != null)
			sb.append("<first index=\"").append(firstIndex).append("\">").append(firstId).append("</first>");
		if (lastId != null)
			sb.append("<last>").append(lastId).append("</last>");
		return sb.append("<count>").append(count).append("</count></set>").toString();
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getFirstIndex() {
		return firstIndex;
	}

	public void setFirstIndex(int firstIndex) {
		this.firstIndex = firstIndex;
	}

	public String getFirstId() {
		return firstId;
	}

	public void setFirstId(String firstId) {
		this.firstId = firstId;
	}

	public String getLastId() {
		return lastId;
	}

	public void setLastId(String lastId) {
		this.lastId = lastId;
	}
}
