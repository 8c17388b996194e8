package com.dortaro.educloud.api.xmpp;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.pubsub.NodeExtension;
import org.jivesoftware.smackx.pubsub.PubSubElementType;

/**
 * Asks the message server whether a JID is subscribed to a node. The server answers with a
 * subscription element that carries the state.
 */
public class IsSubscribeExtension extends NodeExtension {

	private String jid;

	public IsSubscribeExtension(String jid, String node) {
		super(PubSubElementType.SUBSCRIPTION, node);
		this.jid = jid;
	}

	@Override
	public String getElementName() {
		return "issubscribed";
	}

	@Override
	public String toXML() {
		return "<issubscribed node=\"" + StringUtils.escapeForXML(getNode()) + "\" jid=\""
				+ StringUtils.escapeForXML(jid) + "\"/>";
	}
}
