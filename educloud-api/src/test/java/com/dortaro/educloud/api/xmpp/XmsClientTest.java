package com.dortaro.educloud.api.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.ItemPublishEvent;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.jivesoftware.smackx.pubsub.listener.ItemEventListener;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.xmpp.XmppServer;

/**
 * Runs the library's XMPP calls against the stand-in server from stubs/, with the admin client
 * from getXmsClient and a second user, alice.
 */
public class XmsClientTest {

	private static final String DOMAIN = "educloud.test";
	private static XmppServer server;
	private static int port;
	private static XmsClient admin;
	private static XmsClient alice;
	private static XMPPConnection aliceConnection;
	private static BlockingQueue<Message> aliceInbox = new LinkedBlockingQueue<>();

	@BeforeClass
	public static void start() throws Exception {
		server = new XmppServer(DOMAIN, Map.of("admin", "adminpw", "alice", "alicepw"),
				Map.of("news", "新闻", "notes", "Notes", "pages", "Pages"));
		port = server.start(0);
		Hashtable<String, String> props = new Hashtable<>();
		props.put("xmpp.connection.server", "127.0.0.1");
		props.put("xmpp.connection.port", String.valueOf(port));
		props.put("xmpp.connection.domain", DOMAIN);
		props.put("xmpp.admin.user", "admin");
		props.put("xmpp.admin.passwd", "adminpw");
		admin = XmsClient.getXmsClient(props);
		admin.connect();

		aliceConnection = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", port));
		alice = new XmsClient(aliceConnection);
		alice.setDomain(DOMAIN);
		alice.setUser("alice");
		alice.setPasswd("alicepw");
		alice.connect();
		aliceConnection.addPacketListener(p -> aliceInbox.add((Message) p), new PacketTypeFilter(Message.class));
	}

	@AfterClass
	public static void stop() throws Exception {
		alice.disconnect();
		admin.disconnect();
		server.stop();
	}

	@Test
	public void messagesReachTheOtherUser() throws Exception {
		assertSame(admin, XmsClient.getXmsClient("127.0.0.1", port));
		admin.send("alice", new SysMessage("课程已发布"));
		Message m = nextChat();
		assertEquals("sys-msg", m.getSubject());
		assertEquals("课程已发布", m.getBody());
		assertTrue(m.getFrom().startsWith("admin@" + DOMAIN));

		admin.send("alice", "note", "a\u0001b <c>");
		m = nextChat();
		assertEquals("note", m.getSubject());
		assertEquals("a b <c>", m.getBody());

		Message raw = new Message("alice@" + DOMAIN);
		raw.setBody("raw");
		admin.sendPacket(raw);
		assertEquals("raw", nextChat().getBody());
	}

	private static Message nextChat() throws InterruptedException {
		while (true) {
			Message m = aliceInbox.poll(10, TimeUnit.SECONDS);
			assertNotNull("no message", m);
			if (m.getBody() != null)
				return m;
		}
	}

	@Test
	public void refusedSendArguments() {
		for (String[] args : new String[][] { { "alice", "sys-msg", "x" }, { "alice", null, "x" },
				{ null, "s", "x" }, { "alice", "s", "" }, { "", "s", "x" } }) {
			try {
				admin.send(args[0], args[1], args[2]);
				fail(Arrays.toString(args));
			} catch (RuntimeException expected) {
			}
		}
		try {
			admin.send("alice", (SysMessage) null);
			fail();
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void nodesSubscribePublishAndPage() throws Exception {
		XmsNode node = alice.findNode("news");
		String jid = "alice@" + DOMAIN;
		BlockingQueue<ItemPublishEvent> events = new LinkedBlockingQueue<>();
		ItemEventListener<Item> listener = e -> events.add(e);
		node.addItemEventListener(listener);
		assertEquals(jid, node.subscribe(jid).getJid());
		assertTrue(node.isSubscribed(jid));

		node.publish();
		node.publish(new PayloadItem<SimplePayload>("p1", new SimplePayload("entry", "urn:test",
				"<entry xmlns='urn:test'>one</entry>")));
		node.publish(Arrays.asList(new Item("p2"), new Item("p3"), new Item("p4")));
		List<Item> all = waitForItems(node, 5);
		assertEquals("p1", all.get(1).getId());
		assertTrue(all.get(1).toXML().contains("one"));
		assertEquals("news", events.poll(10, TimeUnit.SECONDS).getNodeId());
		node.removeItemEventListener(listener);

		assertEquals(Arrays.asList("p2", "p4"), ids(node.getItems(Arrays.asList("p2", "p4"))));

		ItemsMetadata last = ItemsMetadata.newInstance();
		assertEquals(Arrays.asList("p3", "p4"), ids(node.getItems(2, last)));
		assertEquals(5, last.getCount());
		assertEquals(3, last.getFirstIndex());
		assertEquals("p3", last.getFirstId());
		assertEquals("p4", last.getLastId());

		ItemsMetadata down = ItemsMetadata.newInstance();
		assertEquals(Arrays.asList("p1", "p2"), ids(node.getItems(last.getFirstId(), 2, down)));
		assertEquals(1, down.getFirstIndex());
		ItemsMetadata up = ItemsMetadata.newInstance();
		assertEquals(Arrays.asList("p4"), ids(node.getItems(5, "p3", up)));
		assertEquals("p4", up.getFirstId());
		assertEquals(Arrays.asList("p3", "p4"), ids(node.getItems(2, null)));

		assertEquals(5, count(node.discoverItems().getItems()));
		assertEquals("leaf", node.discoverInfo().getIdentities().next().getType());

		node.unsubscribe(jid);
		assertFalse(node.isSubscribed(jid));
	}

	@Test
	public void pagingSetWithoutIndexIsRead() throws Exception {
		org.xmlpull.v1.XmlPullParser parser = new org.xmlpull.mxp1.MXParser();
		parser.setInput(new java.io.StringReader("<set><first>p3</first><last>p4</last><count>5</count></set>"));
		parser.next();
		SetExtension set = (SetExtension) new SetProvider().parseExtension(parser);
		assertEquals("p3", set.getFirstId());
		assertEquals("p4", set.getLastId());
		assertEquals(5, set.getCount());
	}

	@Test
	public void publishedItemsReachClientListeners() throws Exception {
		BlockingQueue<ClientPublishEvent<Item>> events = new LinkedBlockingQueue<>();
		ClientEventListener<Item> listener = e -> events.add(e);
		alice.addClientEventListener(listener);
		String subid = alice.findNode("notes").subscribe("alice@" + DOMAIN).getId();
		XmsNode node = admin.findNode("notes");
		node.publish(new Item("n1"));
		ClientPublishEvent<Item> e = events.poll(10, TimeUnit.SECONDS);
		assertNotNull(e);
		assertEquals("notes", e.getNodeId());
		assertEquals("Notes", e.getNodeTitle());
		assertEquals("n1", ((Item) e.getItems().get(0)).getId());
		assertEquals(Arrays.asList(subid), e.getSubscriptions());
		assertNotNull(e.getPublishedDate());

		alice.removeClientEventListener(listener);
		node.publish(new Item("n2"));
		waitForItems(node, 2);
		assertEquals(null, events.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void unknownNodesAndWrongPasswordsAreRefused() throws Exception {
		try {
			alice.findNode("missing");
			fail();
		} catch (XMPPException expected) {
		}
		XmsClient intruder = new XmsClient(new XMPPConnection(new ConnectionConfiguration("127.0.0.1", port)));
		intruder.setUser("alice");
		intruder.setPasswd("wrong");
		try {
			intruder.connect();
			fail();
		} catch (XMPPException expected) {
		} finally {
			intruder.disconnect();
		}
	}

	private static List<Item> waitForItems(XmsNode node, int n) throws Exception {
		for (int i = 0; i < 100; i++) {
			List<Item> items = node.getItems();
			if (items.size() >= n)
				return items;
			Thread.sleep(100);
		}
		throw new AssertionError("items not published");
	}

	private static List<String> ids(List<Item> items) {
		return items.stream().map(Item::getId).collect(java.util.stream.Collectors.toList());
	}

	private static int count(java.util.Iterator<?> it) {
		int n = 0;
		for (; it.hasNext(); it.next())
			n++;
		return n;
	}
}
