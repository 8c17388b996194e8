/*
 * Lets JUnit tests drive Swing windows from the test thread. Work that touches components runs on
 * the event dispatch thread and is waited for, while actions that may open a modal dialog are only
 * queued; the test then polls the window list for that dialog and later for its disappearance.
 * Components are found by walking the container tree, and private fields are read by reflection.
 * Before each test, queued events are drained, the DataStorage singleton is closed and the works
 * directory is deleted.
 */
package com.dortaro.educloud.tools;

import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Test helpers: run on the Swing thread, wait for a modal dialog, find components, clean works/.
 */
public final class SwingSupport {

	private SwingSupport() {
	}

	/**
	 * Blocks until the callable has run on the event thread. Any Exception it throws, checked or
	 * not, is caught there and rethrown here on the caller's thread. It must not be called from
	 * the event thread, where invokeAndWait throws.
	 */
	public static <T> T onEdt(Callable<T> call) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	public static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	/** Waits until a dialog whose title contains the text (any dialog for "") is showing. */
	public static JDialog dialog(String title) throws Exception {
		// Polls up to 200 times, 50 ms apart, which is roughly 10 s. Each poll reads the window
		// list on the event thread.
		for (int i = 0; i < 200; i++) {
			JDialog found = onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().contains(title))
						return (JDialog) w;
				return null;
			});
			if (found != null)
				return found;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + title);
	}

	/** Waits until no dialog with that title shows. */
	public static void closed(JDialog dialog) throws Exception {
		// Polls up to 400 times, about 20 s, and returns quietly even if the dialog is still
		// showing, so the caller's next assertions decide the outcome.
		for (int i = 0; i < 400 && onEdt(dialog::isShowing); i++)
			Thread.sleep(50);
	}

	public static <T extends Component> List<T> all(Container root, Class<T> type) {
		List<T> list = new ArrayList<>();
		// The walk is depth-first and lists a matching container before its own descendants, so
		// get(0) on the result is the first match in that order.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				list.add(type.cast(c));
			if (c instanceof Container)
				list.addAll(all((Container) c, type));
		}
		return list;
	}

	public static AbstractButton button(Container root, String text) {
		AbstractButton btn = all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText()))
				.findFirst().orElse(null);
		assertNotNull(text, btn);
		return btn;
	}

	public static void click(Container root, String text) throws Exception {
		// doClick is queued rather than waited on, because the button may open a modal dialog that
		// would hold the event thread.
		later(button(root, text)::doClick);
	}

	/** A real mouse click, for the components that listen with mouseClicked. */
	public static void mouseClick(Component c, int count) {
		later(() -> c.dispatchEvent(new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, 2, 2, count, false)));
	}

	public static <T> T field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		T value = (T) f.get(o);
		return value;
	}

	/** Closes the program's database (after the Swing events still queued) and empties works/. */
	public static void freshWorks() throws Exception {
		onEdt(() -> null);
		com.dortaro.educloud.tools.core.DataStorage.getInstance().close();
		delete(new File("works"));
	}

	public static void delete(File f) {
		if (!f.exists())
			return;
		try {
			// Reverse path order puts every file ahead of its parent directory, so each directory
			// is already empty when it is deleted.
			java.nio.file.Files.walk(f.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
					.forEach(File::delete);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}
}
