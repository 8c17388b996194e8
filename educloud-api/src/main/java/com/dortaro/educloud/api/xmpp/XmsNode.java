package com.dortaro.educloud.api.xmpp;

import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PubSubElementType;
import org.jivesoftware.smackx.pubsub.Subscription;
import org.jivesoftware.smackx.pubsub.listener.ItemDeleteListener;
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener;
import org.jivesoftware.smackx.pubsub.packet.PubSub;
import org.jivesoftware.smackx.pubsub.packet.SyncPacketSend;

/**
 * Keeps the connection and service address next to the LeafNode, so custom IQ requests reach the
 * same pubsub service.
 */
public class XmsNode {
	
	/**
	 * The leaf node.
	 */
	private LeafNode leafNode = null;
	private Connection connection = null;
	private String to = null;
	
	/**
	 * Created by XmsClient.findNode with a toAddress of the form "pubsub." plus the domain.
	 */
	XmsNode(LeafNode leafNode, Connection connection, String toAddress) {
		this.leafNode = leafNode;
		this.connection = connection;
		this.to = toAddress;
	}
	
	/**
	 * Returns the node ID.
	 * 
	 * @return the node ID
	 */
	public String getId() {
		return leafNode.getId();
	}
	
	/**
	 * Registers a listener to publication events. The listener will be
	 * notified of all new, distinct items published to the node.
	 * 
	 * @param listener
	 *            the listener to register
	 */
	public void addItemEventListener(ItemEventListener listener) {
		leafNode.addItemEventListener(listener);
	}
	
	/**
	 * Removes a listener to publication events.
	 * 
	 * @param listener
	 *            the listener to remove
	 */
	public void removeItemEventListener(ItemEventListener listener) {
		leafNode.removeItemEventListener(listener);
	}

	/**
	 * Registers an listener to item deletion events.
	 * 
	 * @param listener the listener to register.
	 */
	public void addItemDeleteListener(ItemDeleteListener listener) {
		leafNode.addItemDeleteListener(listener);
	}
	
	/**
	 * Removes an item deletion event listener.
	 * 
	 * @param listener the listener to remove.
	 */
	public void removeItemDeleteListener(ItemDeleteListener listener) {
		leafNode.removeItemDeleteListener(listener);
	}
	
	/**
	 * Checks whether the given JID is subscribed to this node.
	 * 
	 * @param jid the JID to check.
	 * @return true if the subscription state is subscribed.
	 * @throws XMPPException
	 */
	public boolean isSubscribed(String jid) throws XMPPException {
		// Asks the service about one JID with an IQ set and waits for the reply. Only the
		// subscribed state gives true; any other state gives false.
		String nodeName = leafNode.getId();
		IsSubscribeExtension ext = 
				new IsSubscribeExtension(jid, nodeName);
		PubSub request = new PubSub();
		request.setType(IQ.Type.SET);
		request.setTo(to);
		request.addExtension(ext);
		
		// getReply blocks until the reply arrives and throws XMPPException on an error reply or no
		// reply.
		PubSub packet = (PubSub)SyncPacketSend.getReply(connection, request);
		// The reply must hold a subscription element, parsed by the SubscriptionProvider
		// registered in XmsClient.
		Subscription subscription = (Subscription) packet.getExtension(PubSubElementType.SUBSCRIPTION);
        Subscription.State state = subscription.getState();
        if (state == Subscription.State.subscribed) {
        	return true;
        }
        
        return false;
	}
	
	/**
	 * Subscribe to the node.
	 * 
	 * @param jid the JID to subscribe as.
	 * @return the subscription.
	 * @throws XMPPException
	 */
	public Subscription subscribe(String jid) throws XMPPException {
		return leafNode.subscribe(jid);
	}
	
	/**
	 * Unsubscribe from the node.
	 * 
	 * @param jid the JID to unsubscribe.
	 * @throws XMPPException
	 */
	public void unsubscribe(String jid) throws XMPPException {
		leafNode.unsubscribe(jid);
	}
	
	/**
	 * Publishes to a node, which has no item. The service will add it's own
	 * item ID. It may be possible to configure the node so that only leaf
	 * nodes can be published.
	 */
	public void publish() {
		leafNode.publish();
	}
	
	/**
	 * Publishes to a node, which has one item. The node can be a leaf type or a
	 * collection type. If you publish to a node of a collection type, then a
	 * list of possible child nodes should be discoverable. The child nodes
	 * should be listed. Normally, only one item should be published to a node
	 * at a time. This happens always with leaf nodes. It is possible to
	 * configure a node so more items can be published, but it is advanced use
	 * and only Service Discovery can tell if this is possible.
	 * 
	 * @param item
	 *            the item to publish
	 */
	public <T extends Item> void publish(T item) {
		leafNode.publish(item);
	}
	
	/**
	 * Publishes to a node, which has a list of items. The node can be a leaf
	 * type or a collection type. If you publish to a node of a collection type,
	 * then a list of possible child nodes should be discoverable. The child
	 * nodes should be listed. Normally, only one item should be published to a
	 * node at a time. This happens always with leaf nodes. It is possible to
	 * configure a node so more items can be published, but it is advanced use
	 * and only Service Discovery can tell if this is possible.
	 * 
	 * @param items to publish.
	 */
	public <T extends Item> void publish(Collection<T> items) {
		leafNode.publish(items);
	}
	
	/**
	 * Wrapper methods for XEP-0030 Service Discovery.
	 */
	public DiscoverItems discoverItems() throws XMPPException {
		return leafNode.discoverItems();
	}
	
	public DiscoverInfo discoverInfo() throws XMPPException {
		return leafNode.discoverInfo();
	}
	
	/**
	 * Get all the items of this node.
	 * 
	 * @return list of items.
	 * @throws XMPPException
	 */
	@SuppressWarnings("unchecked")
	public <T extends Item> List<T> getItems() throws XMPPException {
		return leafNode.getItems();
	}
	
	/**
	 * Get the items requested by id.
	 * 
	 * @param ids
	 *            the ids of the items to get.
	 * @return a collection of the items requested.
	 * @throws XMPPException
	 */
	@SuppressWarnings("unchecked")
	public <T extends Item> List<T> getItems(Collection<String> ids) throws XMPPException {
		return leafNode.getItems(ids);
	}
	
	/**
	 * Get the last N items.
	 * 
	 * @param maxItems
	 *            the maximum number of items to get.
	 * @param handler
	 *            receives the paging metadata, may be null.
	 * @return a collection of the last N items.
	 * @throws XMPPException
	 */
	@SuppressWarnings("unchecked")
	public <T extends Item> List<T> getItems(int maxItems, Metadata handler) throws XMPPException {
		// No before or after bound is sent, so the service picks the page, e.g. maxItems 10 asks
		// for up to 10 items.
		String nodeName = leafNode.getId();
		GetItemsRequest ext = 
				new GetItemsRequest(nodeName, maxItems, null, null);
		PubSub request = new PubSub();
		request.setType(IQ.Type.GET);
		request.setTo(to);
		request.addExtension(ext);
		
		PubSub result = (PubSub)SyncPacketSend.getReply(connection, request);
		 ItemsExtension itemsElem = (ItemsExtension)result.getExtension(PubSubElementType.ITEMS);
		 // Paging fields are copied only when a handler is given. The reply must then contain a
		 // set element in the pubsub namespace, parsed by SetProvider.
		 if (handler != null) {
				SetExtension setElem = (SetExtension)result.getExtension("set", "http://jabber.org/protocol/pubsub");
		        handler.setCount(setElem.getCount());
		        handler.setFirstId(setElem.getFirstId());
		        handler.setFirstIndex(setElem.getFirstIndex());
		        handler.setLastId(setElem.getLastId());
		 }
		// The double cast returns the item list as List<T> unchecked. A wrong T fails only when an
		// element is used.
		return (List<T>) (List) itemsElem.getItems();
	}
	
	/**
	 * Get downward paging rows which id less than beforeId.
	 * 
	 * @param beforeId 
	 *            the excluded maximum id of the items to get.
	 * @param maxItems
	 *            the maximum number of items to get.
	 * @param handler
	 *            receives the paging metadata, may be null.
	 * @return a collection of the items.
	 * @throws XMPPException
	 */
	@SuppressWarnings("unchecked")
	public <T extends Item> List<T> getItems(String beforeId, int maxItems, Metadata handler) throws XMPPException {
		// beforeId bounds the page from above. Passing a previous page's firstId continues
		// downward.
		String nodeName = leafNode.getId();
		GetItemsRequest ext = 
				new GetItemsRequest(nodeName, maxItems, beforeId, null);
		PubSub request = new PubSub();
		request.setType(IQ.Type.GET);
		request.setTo(to);
		request.addExtension(ext);
		
		PubSub result = (PubSub)SyncPacketSend.getReply(connection, request);
		 ItemsExtension itemsElem = (ItemsExtension)result.getExtension(PubSubElementType.ITEMS);
		 if (handler != null) {
				SetExtension setElem = (SetExtension)result.getExtension("set", "http://jabber.org/protocol/pubsub");
		        handler.setCount(setElem.getCount());
		        handler.setFirstId(setElem.getFirstId());
		        handler.setFirstIndex(setElem.getFirstIndex());
		        handler.setLastId(setElem.getLastId());
		 }
		return (List<T>) (List) itemsElem.getItems();
	}
	
	/**
	 * Get upward paging rows which id large than afterId.
	 * 
	 * @param maxItems
	 *            the maximum number of items to get.
	 * @param afterId 
	 *            the excluded minimum id of the items to get.
	 * @param handler
	 *            receives the paging metadata, may be null.
	 * @return a collection of the items.
	 * @throws XMPPException
	 */
	@SuppressWarnings("unchecked")
	public <T extends Item> List<T> getItems(int maxItems, String afterId, Metadata handler) throws XMPPException {
		// afterId bounds the page from below. Passing a previous page's lastId continues upward.
		// This overload differs from the beforeId one only by argument order.
		String nodeName = leafNode.getId();
		GetItemsRequest ext = 
				new GetItemsRequest(nodeName, maxItems, null, afterId);
		PubSub request = new PubSub();
		request.setType(IQ.Type.GET);
		request.setTo(to);
		request.addExtension(ext);
		
		PubSub result = (PubSub)SyncPacketSend.getReply(connection, request);
		 ItemsExtension itemsElem = (ItemsExtension)result.getExtension(PubSubElementType.ITEMS);
		 if (handler != null) {
				SetExtension setElem = (SetExtension)result.getExtension("set", "http://jabber.org/protocol/pubsub");
		        handler.setCount(setElem.getCount());
		        handler.setFirstId(setElem.getFirstId());
		        handler.setFirstIndex(setElem.getFirstIndex());
		        handler.setLastId(setElem.getLastId());
		 }
		return (List<T>) (List) itemsElem.getItems();
	}
}
