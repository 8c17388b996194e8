/*
 * Checks that a cache is shared under its subject name across adapter instances and keeps its keys
 * apart from other subjects. Entries added with a lifetime go after it, while entries without one
 * stay.
 */
package com.dortaro.educloud.common.storage.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dortaro.educloud.common.CacheMap;

import org.junit.Test;

public class CacheStorageAdapterImplTest {

	@Test
	public void subjectsKeepTheirOwnEntries() {
		CacheStorageAdapterImpl adapter = new CacheStorageAdapterImpl();
		CacheMap users = adapter.findCached("cache-test-users");
		// A second adapter returns the same CacheMap, so caches are shared state, and each test
		// uses its own subject name.
		assertSame(users, new CacheStorageAdapterImpl().findCached("cache-test-users"));
		CacheMap papers = adapter.findCached("cache-test-papers");

		users.add("k", "user");
		papers.add("k", "paper");
		assertEquals("user", users.get("k"));
		assertEquals("paper", papers.get("k"));
		assertTrue(users.containsKey("k"));
		assertEquals("user", users.remove("k"));
		assertFalse(users.containsKey("k"));
		assertNull(users.remove("k"));
		assertEquals("paper", papers.get("k"));
	}

	@Test
	public void entriesWithExpiryGoAfterTheirTime() throws Exception {
		CacheMap cache = new CacheStorageAdapterImpl().findCached("cache-test-expiry");
		cache.add("short", "v", 200);
		cache.add("forever", "w");
		assertEquals("v", cache.get("short"));
		// The wait is far longer than the 200 ms lifetime, so the check does not hang on exact
		// timing.
		Thread.sleep(3000);
		assertFalse(cache.containsKey("short"));
		assertEquals("w", cache.get("forever"));

		// A longer-lived key ahead in the queue holds back neither reads nor eviction of the others.
		cache.add("long", "l", 60000);
		cache.add("read", "r", 200);
		cache.add("unread", "u", 200);
		Thread.sleep(400);
		// After 400 ms the expired "read" already gives null, even though the 60 s "long" entry
		// was added ahead of it.
		assertNull(cache.get("read"));
		assertFalse(cache.containsKey("read"));
		Thread.sleep(2000);
		// The private entityCaches map is read by reflection to show that "unread", which was
		// never read after it expired, was still removed.
		java.lang.reflect.Field entries = CacheMapImpl.class.getDeclaredField("entityCaches");
		entries.setAccessible(true);
		assertFalse(((java.util.Map<?, ?>) entries.get(cache)).containsKey("unread"));
		assertEquals("l", cache.get("long"));
	}
}
