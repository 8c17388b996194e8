package com.dortaro.educloud.api.xmpp;

import org.jivesoftware.smack.util.StringUtils;

/**
 * An items request for at most maxItems items, bounded by beforeId or afterId (either may be null).
 * The bounds go in a "set" element beside the items element; the reply pages back in a "set" too.
 */
public class GetItemsRequest extends org.jivesoftware.smackx.pubsub.GetItemsRequest {

	private String beforeId;
	private String afterId;

	public GetItemsRequest(String nodeId, int maxItems, String beforeId, String afterId) {
		super(nodeId, maxItems);
		this.beforeId = beforeId;
		this.afterId = afterId;
	}

	@Override
	public String toXML() {
		StringBuilder sb = new StringBuilder(super.toXML());
		sb.append("<set><max>").append(getMaxItems()).append("</max>");
		if (beforeId != null)
			sb.append("<before>").append(StringUtils.escapeForXML(beforeId)).append("</before>");
		if (afterId != null)
			sb.append("<after>").append(StringUtils.escapeForXML(afterId)).append("</after>");
		return sb.append("</set>").toString();
	}
}
