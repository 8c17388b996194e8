/*
 * Receives each batch of published pubsub items translated from incoming event messages.
 */
package com.dortaro.educloud.api.xmpp;

import org.jivesoftware.smackx.pubsub.Item;

public interface ClientEventListener<T extends Item> {
	void handlePublishedItems(ClientPublishEvent<T> items);
}
