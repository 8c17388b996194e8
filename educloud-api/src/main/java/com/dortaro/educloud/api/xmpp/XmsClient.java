/*
 * Wraps one Smack XMPP connection for sending messages, looking up pubsub nodes and delivering
 * pubsub item events to ClientEventListener callbacks. A static block registers packet extension
 * providers once per class load, so pubsub item, items, set, options, subscription and data-form
 * elements are parsed into typed extensions. Callers get the shared instance through getXmsClient,
 * or build one around an existing connection, and call connect before sending or finding nodes.
 * Incoming event messages pass through EventContentFilter and are turned by ClientEventTranslator
 * into ClientPublishEvent objects. The listener-to-translator map lets removal find the matching
 * packet listener.
 */
package com.dortaro.educloud.api.xmpp;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.jivesoftware.smackx.packet.Header;
import org.jivesoftware.smackx.packet.HeadersExtension;
import org.jivesoftware.smackx.provider.DataFormProvider;
import org.jivesoftware.smackx.pubsub.EmbeddedPacketExtension;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.EventElementType;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.NodeExtension;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.packet.PubSubNamespace;
import org.jivesoftware.smackx.pubsub.provider.FormNodeProvider;
import org.jivesoftware.smackx.pubsub.provider.ItemProvider;
import org.jivesoftware.smackx.pubsub.provider.SubscriptionProvider;

public final class XmsClient {
	static {
		// Registering SetProvider under "set" in the pubsub namespace lets paged item replies
		// expose a SetExtension; registration goes through the process-wide ProviderManager
		// singleton.
		SetProvider setProvider = new SetProvider();
		ProviderManager.getInstance().addExtensionProvider(
				"set",
				"http://jabber.org/protocol/pubsub",
				setProvider);

		ItemProvider itemProvider = new ItemProvider();
		ProviderManager.getInstance().addExtensionProvider(
				"item",
				"http://jabber.org/protocol/pubsub",
				itemProvider);
		// One provider instance serves both the request namespace and the #event namespace, so
		// items in query replies and in pushed notifications parse alike.
		ProviderManager.getInstance().addExtensionProvider(
				"item",
				"http://jabber.org/protocol/pubsub#event",
				itemProvider);
		
		// ItemsProvider handles "items" in both namespaces, which lets the translator cast event
		// payloads to ItemsExtension.
		ItemsProvider itemsProvider = new ItemsProvider();
		ProviderManager.getInstance().addExtensionProvider(
				"items",
				"http://jabber.org/protocol/pubsub",
				itemsProvider);
		ProviderManager.getInstance().addExtensionProvider(
				"items",
				"http://jabber.org/protocol/pubsub#event",
				itemsProvider);
		
		FormNodeProvider formNodeProvider = new FormNodeProvider();
		ProviderManager.getInstance().addExtensionProvider(
				"options",
				"http://jabber.org/protocol/pubsub",
				formNodeProvider);
		ProviderManager.getInstance().addExtensionProvider(
				"options",
				"http://jabber.org/protocol/pubsub#event",
				formNodeProvider);
		
		SubscriptionProvider subscriptionProvider = new SubscriptionProvider();
		ProviderManager.getInstance().addExtensionProvider(
				"subscription",
				"http://jabber.org/protocol/pubsub",
				subscriptionProvider);
		
		DataFormProvider dataFormProvider = new DataFormProvider();
		ProviderManager.getInstance().addExtensionProvider(
				"x",
				"jabber:x:data",
				dataFormProvider);
	}
	
	/**
	 * XMPP Connection
	 */
	private Connection connection = null;
	
	/**
	 * Shared by both getXmsClient factories; whichever factory runs first fixes the configuration,
	 * and later calls return that instance and ignore their arguments.
	 */
	private static XmsClient _client = null;
	
	/**
	 * Appended after "@" to user ids in send, and prefixed with "pubsub." in findNode to address
	 * the pubsub service.
	 */
	private String domain = "xmpp-domain.example";
	private String user = null;
	private String passwd = null;
	
	/**
	 * Maps each registered callback to the translator wrapping it, so removeClientEventListener
	 * can hand Smack the same PacketListener instance it was given.
	 */
	protected ConcurrentHashMap<ClientEventListener, PacketListener> itemEventToListenerMap = new ConcurrentHashMap<ClientEventListener, PacketListener>();
	
	/**
	 * Get the XMSClient of connection which is linked the specified server and 
	 * specified port.
	 * 
	 * @param server - the specified server
	 * @param port - the specified port
	 * @return XmsClient
	 */
	public static XmsClient getXmsClient(String server, int port) {
		// Example: a first call with ("host", 5222) builds the client, and a later call with
		// another port returns that same client.
		if (_client == null) {
			_client = new XmsClient(server, port);
		}
		return _client;
	}
	
	public static XmsClient getXmsClient(Hashtable<String, String> props) {
		if (_client == null) {
			String server = props.get("xmpp.connection.server");
			String port = props.get("xmpp.connection.port");
			String compression = props.get("xmpp.connection.compression");
			String sasl_authentication = props.get("xmpp.connection.sasl_authentication");
			String domain = props.get("xmpp.connection.domain");
			String user = props.get("xmpp.admin.user");
			String passwd = props.get("xmpp.admin.passwd");
			
			// Integer.valueOf throws NumberFormatException when the port entry is missing or not
			// numeric; Boolean.valueOf yields false for a missing entry or any value other than
			// "true", leaving that feature off.
			_client = new XmsClient(server,
					Integer.valueOf(port).intValue(), 
					Boolean.valueOf(compression).booleanValue(), 
					Boolean.valueOf(sasl_authentication).booleanValue());
			// These are set only when the instance is created here, and connect, send and findNode
			// read them later; a missing domain entry replaces the default with null.
			_client.setDomain(domain);
			_client.setUser(user);
			_client.setPasswd(passwd);
		}
		return _client;
	}
	
	/**
	 * This is XMSClient constructor
	 * 
	 * @param server - the specified server
	 * @param port - the specified port
	 */
	XmsClient(String server, int port) {
		ConnectionConfiguration config = new ConnectionConfiguration(server, port);
		connection = new XMPPConnection(config);
	}
	
	/**
	 * This is XMSClient constructor
	 * 
	 * @param server - the specified server
	 * @param port - the specified port
	 */
	XmsClient(String server, int port,
			boolean compression, 
			boolean sasl_authentication) {
		ConnectionConfiguration config = new ConnectionConfiguration(server, port);
		// Only true flags change the configuration, so false keeps whatever
		// ConnectionConfiguration holds by default.
		if (compression)
			config.setCompressionEnabled(true);
		if (sasl_authentication)
			config.setSASLAuthenticationEnabled(true);
		connection = new XMPPConnection(config);
	}
	
	/**
	 * Uses the given connection as is; the domain keeps its default, and user and password stay
	 * null until set.
	 */
	public XmsClient(Connection conn) {
		connection = conn;
	}
	
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	/**
	 * Connects to the server and logs in with the configured user.
	 * 
	 * @throws XMPPException
	 */
	public void connect() throws XMPPException {
		// Login must follow connect on the same connection; failures of either surface as
		// XMPPException.
		connection.connect();
		connection.login(user, passwd);
	}
	
	/**
	 * Closes the connection.
	 */
	public void disconnect() {
		connection.disconnect();
	}
	
	/**
	 * Send message
	 * @param to_userId - the specified userId 
	 * @param message - the message will be sent
	 */
	public void send(String to_userId, SysMessage message) {
		if (message == null
			|| to_userId == null)
			throw new RuntimeException("Parameter is null.");
		// Empty ids are refused because the address would be just "@" plus the domain.
		if (""  .equals(to_userId))
			throw new RuntimeException("Parameter is \"\".");
		Message msg = new Message();
		msg.setType(Message.Type.normal);
		msg.setTo(to_userId + "@" + domain);
		msg.setBody(message.toString());
		msg.setSubject(message.getSubject());
		connection.sendPacket(msg);
	}
	
	/**
	 * Send message
	 * @param to_userId - the specified userId 
	 * @param message - the message will be sent
	 */
	public void send(String to_userId, String subject, String message) {
		// The subject "sys-msg" is refused in this free-text overload; this check runs before the
		// null checks, so a null subject passes it and is caught below.
		if ("sys-msg".equals(subject))
			throw new RuntimeException("Subject error.");
		
		if (message == null
			|| to_userId == null
			|| subject == null)
			throw new RuntimeException("Parameter is null.");
		if (""  .equals(message)
			|| ""  .equals(to_userId)
			|| ""  .equals(subject))
			throw new RuntimeException("Parameter is \"\".");
		Message msg = new Message();
		msg.setType(Message.Type.normal);
		msg.setTo(to_userId + "@" + domain);
		// Unlike the SysMessage overload, this free-text body goes through
		// CharReplace.replaceSpecialChar before it is sent.
		message = CharReplace.replaceSpecialChar(message);
		msg.setBody(message);
		msg.setSubject(subject);
		
		connection.sendPacket(msg);
	}
	
	/**
	 * Send message
	 * @param packet - the message to be sent
	 */
 	public void sendPacket(Message packet) {
 		connection.sendPacket(packet);
 	}
	
	/**
	 * Find node.
	 * 
	 * @param nodeName - node name
	 * @return XmsNode
	 * @throws XMPPException
	 */
	public XmsNode findNode(String nodeName) throws XMPPException {
		// For example, domain "example.org" gives the service address "pubsub.example.org".
		String toAddress = "pubsub." + domain;
		PubSubManager mgr = new PubSubManager(connection, toAddress);                
		// The cast assumes the node is a leaf; any other node type fails with ClassCastException.
		LeafNode leafNode = (LeafNode)mgr.getNode(nodeName);
		// The XmsNode keeps the connection and the service address for its own direct IQ queries.
		XmsNode xmsNode = new XmsNode(leafNode, connection, toAddress);
		return xmsNode;
	}
	
	public void addClientEventListener(ClientEventListener listener) {
		PacketListener conListener = new ClientEventTranslator(listener);
		itemEventToListenerMap.put(listener, conListener);
		// Only message packets whose event holds an "items" element whose first child is "item"
		// reach the translator, so other event kinds are not delivered.
		connection.addPacketListener(conListener, new EventContentFilter(EventElementType.items.toString(), "item"));
	}
	
	public void removeClientEventListener(ClientEventListener listener) {
		// Removing a listener that was never added finds no entry and changes nothing.
		PacketListener conListener = itemEventToListenerMap.remove(listener);
		if (conListener != null)
			connection.removePacketListener(conListener);
	}
	
	/**
	 * An inner class, so each translator belongs to this client; each call turns one filtered
	 * message into one ClientPublishEvent.
	 */
	public class ClientEventTranslator implements PacketListener {

        private ClientEventListener listener;

        public ClientEventTranslator(ClientEventListener eventListener) {
            listener = eventListener;
        }

        @SuppressWarnings("unchecked")
		public void processPacket(Packet packet) {
            // EventContentFilter only passes messages carrying this event element, so the lookup
            // finds it here.
            EventElement event = (EventElement)packet.getExtension("event", PubSubNamespace.EVENT.getXmlns());
            // The cast relies on the ItemsProvider registered in the static block for the #event
            // namespace.
            ItemsExtension itemsElem = (ItemsExtension)event.getEvent();
            // The urn:xmpp:delay element is checked first and the legacy jabber:x:delay form only
            // as a fallback; with neither, the published date is null.
            DelayInformation delay = (DelayInformation)packet.getExtension("delay", "urn:xmpp:delay");
            if (delay == null)
            	delay = (DelayInformation)packet.getExtension("x", "jabber:x:delay");
            ClientPublishEvent eventItems = new ClientPublishEvent(itemsElem.getNode(),
            		itemsElem.getNodeTitle(),
            		itemsElem.getItems(),
                    getSubscriptionIds(packet),
                    delay == null ? null : delay.getStamp());
            listener.handlePublishedItems(eventItems);
        }
    }
	
	/**
	 * Collects the value of every SHIM header, which pubsub uses for subscription ids, and returns
	 * null instead of an empty list when the packet has no headers extension.
	 */
	private static List<String> getSubscriptionIds(Packet packet) {
        HeadersExtension headers = (HeadersExtension)packet.getExtension("headers", "http://jabber.org/protocol/shim");
        List<String> values = null;
        if (headers != null) {
            values = new ArrayList<String>(headers.getHeaders().size());
            for (Header header : headers.getHeaders()) {
                values.add(header.getValue());
            }
            return values;
        }
        return values;
    }
    
    /**
     * Accepts only messages with a pubsub event whose payload element name equals firstElement
     * and, when secondElement is set, whose first child element name equals secondElement.
     */
    class EventContentFilter implements PacketFilter {
        private String firstElement;
        private String secondElement;
        
        /**
         * One-level form: with secondElement left null, any event payload with this name passes.
         */
        EventContentFilter(String elementName) {
            firstElement = elementName;
        }
        
        EventContentFilter(String firstLevelElement, String secondLevelElement) {
            firstElement = firstLevelElement;
            secondElement = secondLevelElement;
        }

        public boolean accept(Packet packet) {
            if (packet instanceof Message) {
	            EventElement event = (EventElement)packet.getExtension("event", PubSubNamespace.EVENT.getXmlns());
	            if (event == null) {
	                return false;
	            }
	            NodeExtension embedEvent = event.getEvent();
	            if (embedEvent == null) {
	                return false;
	            }
	            if (embedEvent.getElementName().equals(firstElement)) {
	                if (secondElement == null) {
	                    return true;
	                }
	                // Only the first child is examined, so an items element whose first child has
	                // another name is rejected even if later children match.
	                if (embedEvent instanceof EmbeddedPacketExtension) {
	                    List<PacketExtension> secondLevelList = ((EmbeddedPacketExtension)embedEvent).getExtensions();
	                    if (secondLevelList.size() > 0 && secondLevelList.get(0).getElementName().equals(secondElement)) {
	                        return true;
	                    }
	                }
	            }
            }
            // Non-message packets and every unmatched case end here with false.
            return false;
        }
    }
}
