/*
 * Checks FileSystemStorageAdapterImpl, which keeps files under a "storages" folder in the
 * directory named by the system property repository.root. A file is created, written, sought,
 * read, measured, dated and deleted by name, and a name that climbs out with ".." is refused. The
 * property is cleared after each test so it does not reach other tests in the same JVM.
 */
package com.dortaro.educloud.common.storage.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dortaro.educloud.common.BinaryStream;
import com.dortaro.educloud.common.storage.BinaryStorageAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSystemStorageAdapterImplTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clear() {
		System.clearProperty("repository.root");
	}

	@Test
	public void storesStreamsUnderTheRepositoryRoot() throws Exception {
		System.setProperty("repository.root", tmp.getRoot().getPath());
		BinaryStorageAdapter store = new FileSystemStorageAdapterImpl();
		assertTrue(store.create("a/b/c.bin"));
		assertTrue(new File(tmp.getRoot(), "storages/a/b/c.bin").exists());

		BinaryStream bs = store.open("a/b/c.bin");
		assertEquals(5, bs.write("hello".getBytes()));
		// The stream write appends after "hello", giving 11 bytes, so seek(6) lands on the start
		// of "world".
		bs.write(new ByteArrayInputStream(" world".getBytes()));
		bs.seek(6);
		byte[] five = new byte[5];
		assertEquals(5, bs.read(five));
		assertArrayEquals("world".getBytes(), five);
		bs.seek(0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bs.read(out);
		assertEquals("hello world", out.toString());
		bs.close();

		assertEquals(11, store.length("a/b/c.bin"));
		// lastModified is text of date, time and milliseconds, with a colon rather than a dot
		// before the milliseconds.
		assertTrue(store.lastModified("a/b/c.bin").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3}"));
		assertTrue(store.exists("a/b/c.bin"));
		assertTrue(store.delete("a/b/c.bin"));
		assertFalse(store.exists("a/b/c.bin"));
		// After delete, open gives null rather than throwing.
		assertNull(store.open("a/b/c.bin"));
	}

	@Test
	public void namesThatClimbOutAreRefused() throws Exception {
		// This root ends with a slash, so the refusal must hold when the configured root has a
		// trailing separator too.
		System.setProperty("repository.root", tmp.getRoot().getPath() + "/");
		BinaryStorageAdapter store = new FileSystemStorageAdapterImpl();
		try {
			store.create("../outside.bin");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		assertFalse(new File(tmp.getRoot(), "outside.bin").exists());
	}
}
