/*
 * Drives the main window on the Swing thread against a fresh works folder. It checks that rows
 * saved before start are listed and survive a restart, that settings reach DataStorage only on OK,
 * and that delete removes the row, the stored record and the files. Each test opens its own
 * ResourceMaker, and the After method disposes it so storage is closed before the next test.
 */
package com.dortaro.educloud.tools;

import static com.dortaro.educloud.tools.SwingSupport.all;
import static com.dortaro.educloud.tools.SwingSupport.click;
import static com.dortaro.educloud.tools.SwingSupport.closed;
import static com.dortaro.educloud.tools.SwingSupport.dialog;
import static com.dortaro.educloud.tools.SwingSupport.later;
import static com.dortaro.educloud.tools.SwingSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dortaro.educloud.tools.core.DataStorage;
import com.dortaro.educloud.tools.core.Resource;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ResourceMakerTest {

	private ResourceMaker maker;

	@Before
	public void cleanWorks() throws Exception {
		SwingSupport.freshWorks();
	}

	@After
	public void close() throws Exception {
		// Dispose runs windowClosed, which closes storage and every window.
		if (maker != null)
			onEdt(() -> {
				maker.dispose();
				return null;
			});
	}

	static ResourceMaker open() throws Exception {
		return onEdt(() -> {
			ResourceMaker m = new ResourceMaker();
			m.setVisible(true);
			return m;
		});
	}

	static JList<?> list(ResourceMaker m) {
		return all(m.getContentPane(), JList.class).get(0);
	}

	/** A resource row saved before the program starts. */
	public static Resource saved(String id, int type) {
		// Only id, name and type are set, so the row starts as SAVED with length 0.
		Resource res = new Resource(id);
		res.setName("资源" + id);
		res.setType(type);
		DataStorage storage = DataStorage.getInstance();
		// No window is open yet, so the test opens and closes the shared storage itself.
		storage.open();
		storage.insertResources(res);
		storage.close();
		return res;
	}

	@Test
	public void startListsSavedResourcesAcrossRestarts() throws Exception {
		saved("r1", Resource.COURSE_TYPE);
		maker = open();
		assertTrue(maker.isShowing());
		assertEquals(1, list(maker).getModel().getSize());
		// The default SAVED status and zero length give "已保存" and "0%".
		assertEquals("资源r1  [课程]  已保存  0%", ResourceMaker.describe((Resource) list(maker).getModel().getElementAt(0)));
		onEdt(() -> {
			maker.dispose();
			return null;
		});
		// A second window on the same storage lists the same row.
		maker = open();
		assertEquals("r1", ((Resource) list(maker).getModel().getElementAt(0)).getId());
	}

	private JDialog settings() throws Exception {
		// showConfig runs later on the Swing thread so this thread can find the dialog and drive
		// it.
		later(maker::showConfig);
		return dialog("");
	}

	@Test
	public void settingsAreStoredOnOkOnly() throws Exception {
		maker = open();
		JDialog d = settings();
		onEdt(() -> {
			all(d, JTextField.class).stream().filter(f -> !(f instanceof JPasswordField)).findFirst().get()
					.setText("teacher");
			all(d, JPasswordField.class).get(0).setText("secret");
			// The start-key box showing [F5] is set to [F6]; the asserts below expect 117 as the
			// stored start key and 27 as the stop key.
			all(d, JComboBox.class).stream().filter(c -> "[F5]".equals(c.getSelectedItem())).findFirst().get()
					.setSelectedItem("[F6]");
			return null;
		});
		click(d, "确定");
		closed(d);
		Map<String, String> configs = DataStorage.getInstance().loadConfigs();
		assertEquals("teacher", configs.get("user"));
		assertEquals("secret", configs.get("passwd"));
		assertEquals("117", configs.get("course_record_start_key"));
		assertEquals("27", configs.get("course_record_stop_key"));

		JDialog again = settings();
		// The saved user appears again in the first text field.
		assertEquals("teacher", onEdt(() -> all(again, JTextField.class).get(0).getText()));
		onEdt(() -> {
			// Emptying the user and pressing OK, then typing another name and cancelling, must
			// both leave "teacher" stored.
			all(again, JTextField.class).get(0).setText("");
			return null;
		});
		click(again, "确定");
		closed(again);
		JDialog third = settings();
		onEdt(() -> {
			all(third, JTextField.class).get(0).setText("other");
			return null;
		});
		click(third, "取消");
		closed(third);
		assertEquals("teacher", DataStorage.getInstance().loadConfigs().get("user"));
	}

	@Test
	public void deleteRemovesListRowAndFiles() throws Exception {
		saved("r2", Resource.EXAM_TYPE);
		File dir = new File("works/r2");
		dir.mkdirs();
		Files.write(new File(dir, "paper.json").toPath(), "{}".getBytes());
		maker = open();
		onEdt(() -> {
			list(maker).setSelectedIndex(0);
			maker.deleteResource();
			return null;
		});
		assertEquals(0, list(maker).getModel().getSize());
		// Deleting while works/r2 exists removes the folder as well.
		assertFalse(dir.exists());
		assertTrue(DataStorage.getInstance().loadResources().isEmpty());

		File zip = new File("works/r3.zip"); // packed, but its folder is gone
		Files.write(zip.toPath(), "zip".getBytes());
		onEdt(() -> {
			// remove works from a bare id: the packed zip is deleted even with no folder.
			new com.dortaro.educloud.tools.core.ResourceGenerater(maker).remove("r3");
			return null;
		});
		assertFalse(zip.exists());
	}
}
