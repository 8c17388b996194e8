package com.dortaro.educloud.api.xmpp;

import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * The items element with the node's title, which the message server adds to its replies and
 * events.
 */
public class ItemsExtension extends org.jivesoftware.smackx.pubsub.ItemsExtension {

	private String nodeTitle;

	public ItemsExtension(String nodeId, String nodeTitle, List<? extends PacketExtension> items) {
		super(ItemsElementType.items, nodeId, items);
		this.nodeTitle = nodeTitle;
	}

	public String getNodeTitle() {
		return nodeTitle;
	}
}
