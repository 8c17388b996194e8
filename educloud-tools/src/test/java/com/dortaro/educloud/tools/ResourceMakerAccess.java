/*
 * Test helper that gives other test packages the package-private parts of ResourceMaker. It opens
 * the frame through ResourceMakerTest.open, builds its inner input listener, feeds it mouse and
 * key events, and reads the rows and describe text of the first JList.
 */
package com.dortaro.educloud.tools;

import static com.dortaro.educloud.tools.SwingSupport.all;
import static com.dortaro.educloud.tools.SwingSupport.onEdt;

import com.github.kwhat.jnativehook.mouse.NativeMouseEvent;

import java.awt.event.KeyEvent;

import javax.swing.JList;

/**
 * Opens the main window for tests in other packages and drives its global-input listener the way
 * JNativeHook does (on the Swing thread).
 */
public class ResourceMakerAccess {

	public final ResourceMaker frame;

	public ResourceMakerAccess() throws Exception {
		frame = ResourceMakerTest.open();
	}

	public Object hooks() {
		// A new listener reads the frame's configs when it is created; it is returned as Object
		// because its type is not visible outside this package.
		return frame.new GlobalInputListener();
	}

	public void mouse(Object hooks, int x, int y) {
		ResourceMaker.GlobalInputListener l = (ResourceMaker.GlobalInputListener) hooks;
		// A press and then a release at the same point, as one click.
		l.nativeMousePressed(new NativeMouseEvent(NativeMouseEvent.NATIVE_MOUSE_PRESSED, 0, x, y, 1));
		l.nativeMouseReleased(new NativeMouseEvent(NativeMouseEvent.NATIVE_MOUSE_RELEASED, 0, x, y, 1));
	}

	public void key(Object hooks, KeyEvent e, boolean pressed) {
		ResourceMaker.GlobalInputListener l = (ResourceMaker.GlobalInputListener) hooks;
		if (pressed)
			l.keyPressed(e);
		else
			l.keyReleased(e);
	}

	public void select(int index) {
		all(frame.getContentPane(), JList.class).get(0).setSelectedIndex(index);
	}

	public com.dortaro.educloud.tools.core.Resource resource(int index) {
		return (com.dortaro.educloud.tools.core.Resource) all(frame.getContentPane(), JList.class).get(0).getModel()
				.getElementAt(index);
	}

	public String describe(int index) {
		return ResourceMaker.describe(resource(index));
	}

	public Integer listSize() {
		return all(frame.getContentPane(), JList.class).get(0).getModel().getSize();
	}

	public void dispose() throws Exception {
		onEdt(() -> {
			// Disposing runs windowClosed, which closes storage.
			frame.dispose();
			return null;
		});
	}
}
