/*
 * Carries a pubsub publish event plus its node's title, built by XmsClient's translator from an
 * items event element, the packet's subscription headers and any delay stamp.
 */
package com.dortaro.educloud.api.xmpp;

import java.util.Date;
import java.util.List;

import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.ItemPublishEvent;

public class ClientPublishEvent<T extends Item> extends ItemPublishEvent {
    public String nodeTitle;
	
    public ClientPublishEvent(String nodeId, String nodeTitle, List<T> eventItems, List<String> subscriptionIds, Date publishedDate) {
        super(nodeId, eventItems, subscriptionIds, publishedDate);
        this.nodeTitle = nodeTitle;
    }
    
    public String getNodeTitle() {
        return nodeTitle;
    }
}
