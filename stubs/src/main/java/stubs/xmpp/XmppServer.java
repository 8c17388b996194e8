/*
 * Accepts client connections on a loopback socket, each served by its own Session thread. That
 * thread cuts the character stream into top-level stanzas by counting open and close tags, parses
 * each with DOM, and answers iq stanzas or routes messages. Every pubsub request runs locked on
 * the shared nodes map, and messages and events reach their receivers through the shared session
 * list.
 */
package stubs.xmpp;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * STAND-IN for the maker's XMPP message server, which cannot be had here. It serves one domain over
 * plain TCP: non-SASL login (jabber:iq:auth) against the accounts given at start, an empty roster,
 * message routing between logged-in users, and a pubsub service at pubsub.&lt;domain&gt; with the
 * leaf nodes given at start (disco, subscribe, unsubscribe, the is-subscribed request, publish with
 * events to subscribers, and items with the paging "set" reply). Everything is kept in memory.
 *
 * Usage: XmppServer &lt;port&gt; &lt;domain&gt; &lt;user:password,...&gt; &lt;node=Title,...&gt;
 */
public class XmppServer {

	static final String PUBSUB = "http://jabber.org/protocol/pubsub";

	private final String domain;
	private final Map<String, String> accounts;
	private final Map<String, LeafNode> nodes = new LinkedHashMap<>();
	private final List<Session> sessions = new CopyOnWriteArrayList<>();
	private ServerSocket server;

	static class LeafNode {
		final String id;
		final String title;
		final List<String[]> items = new ArrayList<>(); // {id, payload xml}, oldest first
		final List<String[]> subscriptions = new ArrayList<>(); // {jid, subid}

		LeafNode(String id, String title) {
			this.id = id;
			this.title = title;
		}

		int indexOf(String itemId) {
			for (int i = 0; i < items.size(); i++)
				if (items.get(i)[0].equals(itemId))
					return i;
			return -1;
		}
	}

	public XmppServer(String domain, Map<String, String> accounts, Map<String, String> nodeTitles) {
		this.domain = domain;
		this.accounts = accounts;
		nodeTitles.forEach((id, title) -> nodes.put(id, new LeafNode(id, title)));
	}

	/** Listens on the loopback address; port 0 picks a free one. Returns the port. */
	public int start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Session s = new Session(server.accept());
					sessions.add(s);
					new Thread(s, "xmpp-session").start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "xmpp-accept");
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
		for (Session s : sessions)
			s.close();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.out.println("Usage: XmppServer <port> <domain> <user:password,...> <node=Title,...>");
			return;
		}
		Map<String, String> accounts = new LinkedHashMap<>();
		for (String a : args[2].split(","))
			accounts.put(a.substring(0, a.indexOf(':')), a.substring(a.indexOf(':') + 1));
		Map<String, String> titles = new LinkedHashMap<>();
		for (String n : args[3].split(","))
			titles.put(n.substring(0, n.indexOf('=')), n.substring(n.indexOf('=') + 1));
		int port = new XmppServer(args[1], accounts, titles).start(Integer.parseInt(args[0]));
		System.out.println("XMPP stand-in for " + args[1] + " on port " + port);
		// The accept thread is a daemon: main waits, so the server runs until the process is stopped.
		Thread.currentThread().join();
	}

	/** One client connection: splits the stream into stanzas and answers each. */
	class Session implements Runnable {
		final Socket socket;
		final Writer out;
		String jid; // user@domain/resource once logged in

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
		}

		String bare() {
			return jid == null ? null : jid.substring(0, jid.indexOf('/'));
		}

		synchronized void send(String xml) {
			try {
				out.write(xml);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			sessions.remove(this);
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		public void run() {
			try (Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)) {
				StringBuilder stanza = new StringBuilder();
				int depth = 0;
				int c;
				while ((c = in.read()) != -1) {
					if (c != '<') {
						if (depth > 0)
							stanza.append((char) c);
						continue;
					}
					String tag = readTag(in);
					if (tag.startsWith("<?")) {
						continue;
					} else if (tag.startsWith("<stream:stream")) {
						// Only the old iq-auth login is offered; no TLS or SASL feature is
						// advertised, although an RFC 6120 server negotiates both before login.
						send("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream="
								+ "'http://etherx.jabber.org/streams' id='" + UUID.randomUUID() + "' from='" + domain
								+ "' version='1.0'><stream:features><auth xmlns='http://jabber.org/features/iq-auth'/>"
								+ "</stream:features>");
						continue;
					} else if (tag.startsWith("</stream:stream")) {
						send("</stream:stream>");
						break;
					}
					stanza.append(tag);
					if (tag.startsWith("</"))
						depth--;
					else if (!tag.endsWith("/>"))
						depth++;
					if (depth == 0) {
						handle(parse(stanza.toString()));
						stanza.setLength(0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close();
			}
		}

		private String readTag(Reader in) throws IOException {
			StringBuilder sb = new StringBuilder("<");
			char quote = 0;
			int c;
			while ((c = in.read()) != -1) {
				sb.append((char) c);
				if (quote != 0) {
					if (c == quote)
						quote = 0;
				} else if (c == '"' || c == '\'') {
					quote = (char) c;
				} else if (c == '>') {
					break;
				}
			}
			return sb.toString();
		}

		/**
		 * Presence is ignored and never broadcast, and a message from a session not yet logged in
		 * is dropped, unlike an RFC 6121 server.
		 */
		void handle(Element st) throws Exception {
			String name = st.getLocalName();
			if (name.equals("iq")) {
				iq(st);
			} else if (name.equals("message") && jid != null) {
				st.setAttribute("from", jid);
				// Goes to every session of the bare JID even when 'to' names a full JID, and to no
				// one when none is logged in; RFC 6121 sends a message for an online full JID to
				// that resource only.
				deliver(bareOf(st.getAttribute("to")), xml(st));
			}
			// presence needs no answer
		}

		void iq(Element iq) throws Exception {
			String id = iq.getAttribute("id");
			String type = iq.getAttribute("type");
			Element q = firstChild(iq);
			String ns = q == null ? "" : q.getNamespaceURI();
			if ("jabber:iq:auth".equals(ns)) {
				if (type.equals("get")) {
					result(id, null, "<query xmlns='jabber:iq:auth'><username/><password/><resource/></query>");
					return;
				}
				String user = text(q, "username");
				String resource = text(q, "resource");
				if (user != null && text(q, "password") != null && text(q, "password").equals(accounts.get(user))) {
					jid = user + "@" + domain + "/" + (resource == null ? "stand-in" : resource);
					result(id, null, "");
				} else {
					error(id, null, "auth", "401", "not-authorized");
				}
			} else if (jid == null) {
				error(id, null, "auth", "401", "not-authorized");
			} else if ("jabber:iq:roster".equals(ns)) {
				// The roster is always empty, and roster sets are not stored.
				result(id, null, "<query xmlns='jabber:iq:roster'/>");
			} else if (("pubsub." + domain).equals(iq.getAttribute("to"))) {
				synchronized (nodes) {
					pubsub(id, q, ns);
				}
			} else {
				error(id, iq.getAttribute("to"), "cancel", "501", "feature-not-implemented");
			}
		}

		void pubsub(String id, Element q, String ns) throws Exception {
			String from = "pubsub." + domain;
			LeafNode node = nodes.get(q.getAttribute("node"));
			if (ns.equals("http://jabber.org/protocol/disco#info") && node != null) {
				result(id, from, "<query xmlns='" + ns + "' node='" + esc(node.id) + "'><identity category='pubsub'"
						+ " type='leaf' name='" + esc(node.title) + "'/><feature var='" + PUBSUB + "'/></query>");
				return;
			}
			if (ns.equals("http://jabber.org/protocol/disco#items") && node != null) {
				StringBuilder sb = new StringBuilder("<query xmlns='" + ns + "' node='" + esc(node.id) + "'>");
				for (String[] item : node.items)
					sb.append("<item jid='").append(from).append("' name='").append(esc(item[0])).append("'/>");
				result(id, from, sb.append("</query>").toString());
				return;
			}
			Element op = ns.equals(PUBSUB) ? firstChild(q) : null;
			node = op == null ? null : nodes.get(op.getAttribute("node"));
			if (node == null) {
				error(id, from, "cancel", "404", "item-not-found");
				return;
			}
			String opName = op.getLocalName();
			String subJid = op.getAttribute("jid");
			if (opName.equals("subscribe")) {
				String subid = UUID.randomUUID().toString();
				// Any jid may be subscribed, with no check against the requester's bare JID as
				// XEP-0060 requires, and a repeat adds another subscription; publish then sends
				// that jid one event listing every SubID.
				node.subscriptions.add(new String[] { subJid, subid });
				result(id, from, "<pubsub xmlns='" + PUBSUB + "'>" + subscription(node, subJid, subid, "subscribed")
						+ "</pubsub>");
			} else if (opName.equals("unsubscribe")) {
				// Drops every subscription of the jid, whatever subid the request names.
				node.subscriptions.removeIf(s -> s[0].equals(subJid));
				result(id, from, "");
			} else if (opName.equals("issubscribed")) {
				String[] sub = node.subscriptions.stream().filter(s -> s[0].equals(subJid)).findFirst().orElse(null);
				result(id, from, "<pubsub xmlns='" + PUBSUB + "'>" + subscription(node, subJid,
						sub == null ? null : sub[1], sub == null ? "none" : "subscribed") + "</pubsub>");
			} else if (opName.equals("publish")) {
				publish(id, from, node, op);
			} else if (opName.equals("items")) {
				items(id, from, node, op);
			} else {
				error(id, from, "cancel", "501", "feature-not-implemented");
			}
		}

		String subscription(LeafNode node, String subJid, String subid, String state) {
			return "<subscription node='" + esc(node.id) + "' jid='" + esc(subJid) + "'"
					+ (subid == null ? "" : " subid='" + subid + "'") + " subscription='" + state + "'/>";
		}

		void publish(String id, String from, LeafNode node, Element op) throws Exception {
			List<String[]> published = new ArrayList<>();
			for (Element item : children(op)) {
				String itemId = item.getAttribute("id").isEmpty() ? UUID.randomUUID().toString() : item.getAttribute("id");
				StringBuilder payload = new StringBuilder();
				for (Element p : children(item))
					payload.append(xml(p));
				published.add(new String[] { itemId, payload.toString() });
			}
			if (published.isEmpty())
				published.add(new String[] { UUID.randomUUID().toString(), "" });
			StringBuilder ids = new StringBuilder();
			for (String[] item : published) {
				node.items.removeIf(old -> old[0].equals(item[0]));
				node.items.add(item);
				ids.append("<item id='").append(esc(item[0])).append("'/>");
			}
			result(id, from, "<pubsub xmlns='" + PUBSUB + "'><publish node='" + esc(node.id) + "'>" + ids
					+ "</publish></pubsub>");

			SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
			Map<String, StringBuilder> headers = new LinkedHashMap<>();
			for (String[] sub : node.subscriptions)
				headers.computeIfAbsent(sub[0], k -> new StringBuilder()).append("<header name='SubID'>").append(sub[1])
						.append("</header>");
			for (Map.Entry<String, StringBuilder> e : headers.entrySet()) {
				deliver(bareOf(e.getKey()), "<message from='" + from + "' to='" + esc(e.getKey()) + "' id='"
						+ UUID.randomUUID() + "'><event xmlns='" + PUBSUB + "#event'>" + itemsXml(node, published)
						+ "</event><headers xmlns='http://jabber.org/protocol/shim'>" + e.getValue()
						+ "</headers><delay xmlns='urn:xmpp:delay' from='" + from + "' stamp='"
						+ stamp.format(new Date()) + "'/></message>");
			}
		}

		void items(String id, String from, LeafNode node, Element op) {
			List<String[]> all = node.items;
			int count = all.size();
			int begin = 0;
			int end = count;
			List<String[]> chosen = new ArrayList<>();
			List<Element> wanted = children(op);
			Element set = nextSibling(op);
			String setXml = "";
			if (!wanted.isEmpty()) {
				for (Element w : wanted) {
					int i = node.indexOf(w.getAttribute("id"));
					if (i >= 0)
						chosen.add(all.get(i));
				}
			} else {
				String maxText = set != null ? text(set, "max") : op.getAttribute("max_items");
				int max = maxText == null || maxText.isEmpty() ? count : Integer.parseInt(maxText);
				String before = set == null ? null : text(set, "before");
				String after = set == null ? null : text(set, "after");
				if (after != null) {
					begin = Math.min(count, node.indexOf(after) + 1);
					end = Math.min(count, begin + max);
				} else {
					// An empty before element, which XEP-0059 uses to ask for the last page,
					// matches no item here: indexOf gives -1, end becomes 0 and the page is empty.
					end = before != null ? Math.max(0, node.indexOf(before)) : count;
					begin = Math.max(0, end - max);
				}
				chosen = all.subList(begin, end);
				if (set != null) {
					setXml = "<set>" + (chosen.isEmpty() ? "" : "<first index='" + begin + "'>" + esc(chosen.get(0)[0])
							+ "</first><last>" + esc(chosen.get(chosen.size() - 1)[0]) + "</last>") + "<count>" + count
							+ "</count></set>";
				}
			}
			result(id, from, "<pubsub xmlns='" + PUBSUB + "'>" + itemsXml(node, chosen) + setXml + "</pubsub>");
		}

		String itemsXml(LeafNode node, List<String[]> items) {
			StringBuilder sb = new StringBuilder("<items node='" + esc(node.id) + "' title='" + esc(node.title) + "'>");
			for (String[] item : items)
				sb.append("<item id='").append(esc(item[0])).append("'>").append(item[1]).append("</item>");
			return sb.append("</items>").toString();
		}

		void result(String id, String from, String child) {
			send("<iq type='result' id='" + esc(id) + "' to='" + esc(jid == null ? "" : jid) + "'"
					+ (from == null ? "" : " from='" + from + "'") + ">" + child + "</iq>");
		}

		void error(String id, String from, String type, String code, String condition) {
			send("<iq type='error' id='" + esc(id) + "'" + (from == null ? "" : " from='" + from + "'")
					+ "><error code='" + code + "' type='" + type + "'><" + condition
					+ " xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
		}
	}

	/** Sends a stanza to every session logged in as the bare JID. */
	void deliver(String bareJid, String xml) {
		for (Session s : sessions)
			if (bareJid.equals(s.bare()))
				s.send(xml);
	}

	static String bareOf(String jid) {
		return jid.indexOf('/') < 0 ? jid : jid.substring(0, jid.indexOf('/'));
	}

	static Element parse(String stanza) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		String wrapped = "<wrap xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'>" + stanza
				+ "</wrap>";
		return firstChild(f.newDocumentBuilder().parse(new InputSource(new StringReader(wrapped))).getDocumentElement());
	}

	static Element firstChild(Element e) {
		List<Element> c = children(e);
		return c.isEmpty() ? null : c.get(0);
	}

	static Element nextSibling(Element e) {
		for (Node n = e.getNextSibling(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}

	static List<Element> children(Element e) {
		List<Element> list = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}

	/** Text of the first child element with that local name, or null. */
	static String text(Element e, String child) {
		for (Element c : children(e))
			if (c.getLocalName().equals(child))
				return c.getTextContent();
		return null;
	}

	static String xml(Node n) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter w = new StringWriter();
		t.transform(new DOMSource(n), new StreamResult(w));
		return w.toString();
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;").replace("\"", "&quot;");
	}
}
