/*
 * Main window of the resource tool. It loads resources and settings from DataStorage at start and
 * runs each toolbar action against the selected row. Recording, paper editing, generating and
 * uploading are handed to CourseRecorder, PaperEditor, ResourceGenerater and Uploader, and
 * generateResource and refreshResource save a resource and redraw its row. Uploads run on their
 * own threads and are tracked by resource id. Global mouse and key hooks, registered after the
 * window is shown, forward input to the recorder. Closing the window disposes all windows, closes
 * storage and removes the hooks.
 */
package com.dortaro.educloud.tools;

import com.dortaro.educloud.tools.core.ConfigDialog;
import com.dortaro.educloud.tools.core.DataStorage;
import com.dortaro.educloud.tools.core.LoggerDialog;
import com.dortaro.educloud.tools.core.Resource;
import com.dortaro.educloud.tools.core.ResourceGenerater;
import com.dortaro.educloud.tools.course.CoursePlayer;
import com.dortaro.educloud.tools.course.CourseRecorder;
import com.dortaro.educloud.tools.paper.PaperEditor;
import com.dortaro.educloud.tools.upload.Uploader;

import com.github.kwhat.jnativehook.GlobalScreen;
import com.github.kwhat.jnativehook.NativeHookException;
import com.github.kwhat.jnativehook.dispatcher.SwingDispatchService;
import com.github.kwhat.jnativehook.keyboard.SwingKeyAdapter;
import com.github.kwhat.jnativehook.mouse.NativeMouseEvent;
import com.github.kwhat.jnativehook.mouse.NativeMouseListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * 资源制作工具主界面: lists the saved resources and starts every job on the selected one.
 */
public class ResourceMaker extends JFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * One shared storage, opened in the constructor and closed in windowClosed.
	 */
	private DataStorage storage = DataStorage.getInstance();
	/**
	 * Settings map, reloaded after the settings dialog; each Uploader and each GlobalInputListener
	 * reads it when it is created.
	 */
	private Map<String, String> configs;
	/**
	 * Model behind the list; the rows are Resource objects drawn through describe.
	 */
	private DefaultListModel<Resource> resources = new DefaultListModel<Resource>();
	private JList<Resource> list = new JList<Resource>(resources);
	/**
	 * Created on first use and kept, so the same recorder is shown on every later call.
	 */
	private CourseRecorder recorder;
	private PaperEditor paperEditor;
	private ResourceGenerater generater;
	// 正在上传的资源, 按资源id
	private Map<String, Uploader> uploaders = new HashMap<String, Uploader>();

	public ResourceMaker() {
		super("资源制作工具");
		// Work and log folders are created up front; mkdirs does nothing when they already exist.
		new File("works/temp").mkdirs();
		new File("logs").mkdirs();
		// Storage must be open before the configs and resources are loaded below.
		storage.open();
		configs = storage.loadConfigs();
		for (Resource res : storage.loadResources()) {
			resources.addElement(res);
		}
		setIconImage(new ImageIcon(getClass().getResource("/com/dortaro/educloud/tools/images/logo.png")).getImage());
		setSize(640, 480);
		Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the 640x480 window: on a 1920x1080 screen its corner sits at (640, 300).
		setLocation(dimension.width / 2 - 320, dimension.height / 2 - 240);
		// DISPOSE_ON_CLOSE fires windowClosed below, where the clean-up runs.
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// The recorder bar and the generate dialog are only hidden; disposing them lets
				// the program end.
				for (Window w : Window.getWindows()) {
					w.dispose();
				}
				storage.close();
				try {
					// Any failure while removing the hook is ignored so the window still finishes
					// closing.
					GlobalScreen.unregisterNativeHook();
				} catch (Exception ignore) {
				}
			}
		});

		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		addButton(toolBar, "录制课程", this::recordCourse);
		addButton(toolBar, "新建试卷", this::newPaper);
		addButton(toolBar, "编辑试卷", this::editPaper);
		addButton(toolBar, "播放课程", this::playCourse);
		toolBar.addSeparator();
		addButton(toolBar, "上传", this::upload);
		addButton(toolBar, "暂停上传", this::pauseUpload);
		addButton(toolBar, "删除", this::deleteResource);
		toolBar.addSeparator();
		addButton(toolBar, "设置", this::showConfig);
		getContentPane().add(toolBar, BorderLayout.NORTH);

		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected,
					boolean focus) {
				JLabel label = (JLabel) super.getListCellRendererComponent(l, value, index, selected, focus);
				// The default toString text is replaced by the describe line.
				label.setText(describe((Resource) value));
				return label;
			}
		});
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
	}

	private void addButton(JToolBar toolBar, String text, Runnable action) {
		JButton btn = new JButton(text);
		btn.setFocusable(false);
		btn.addActionListener(e -> action.run());
		toolBar.add(btn);
	}

	/** 列表行: 名称, 类型, 状态与上传进度. */
	static String describe(Resource res) {
		// Type 1 shows 课程, 2 考试, 3 评估, and any other value 调查; every non-course type also shows
		// its question count, so an exam with 20 questions reads "考试 20题".
		String type = res.getType() == Resource.COURSE_TYPE ? "课程" : res.getType() == Resource.EXAM_TYPE ? "考试"
				: res.getType() == Resource.EVALUATION_TYPE ? "评估" : "调查";
		if (res.getType() != Resource.COURSE_TYPE) {
			type += " " + res.getQueNum() + "题";
		}
		String status;
		if (res.getStatus() == Resource.PACKAGING) {
			status = "打包中";
		} else if (res.getStatus() == Resource.UPLOADING) {
			status = "上传中";
		} else if (res.getStatus() == Resource.UPLOADED) {
			status = "已上传";
		} else if (res.getStatus() == Resource.ERROR) {
			status = "错误: " + res.getMsg();
		} else {
			// SAVED and any status not listed above read 已保存.
			status = "已保存";
		}
		// 100L makes the product a long, so large byte counts do not overflow int before the
		// division. 512 of 2048 bytes gives 25, and a zero length gives 0 instead of dividing by
		// zero.
		int progress = res.getLength() > 0 ? (int) (res.getSended() * 100L / res.getLength()) : 0;
		return res.getName() + "  [" + type + "]  " + status + "  " + progress + "%";
	}

	private Resource selected() {
		return list.getSelectedValue();
	}

	public void recordCourse() {
		if (recorder == null) {
			recorder = new CourseRecorder(this);
		}
		recorder.show();
	}

	public void newPaper() {
		// A new editor is created only when none exists or the last one is no longer shown; a
		// showing editor blocks the request.
		if (paperEditor == null || !paperEditor.isShow()) {
			paperEditor = new PaperEditor(this);
			paperEditor.newPaper();
		}
	}

	public void editPaper() {
		Resource res = selected();
		// Only papers, not courses, open in the editor, under the same open-editor guard as
		// newPaper.
		if (res != null && res.getType() != Resource.COURSE_TYPE && (paperEditor == null || !paperEditor.isShow())) {
			paperEditor = new PaperEditor(this);
			paperEditor.editPaper(res);
		}
	}

	public void playCourse() {
		Resource res = selected();
		// The player opens for course rows only; without a selection nothing happens.
		if (res != null && res.getType() == Resource.COURSE_TYPE) {
			new CoursePlayer(res);
		}
	}

	public void upload() {
		Resource res = selected();
		// No second upload starts for an id that is already uploading, and none starts for a
		// resource already uploaded.
		if (res != null && !uploaders.containsKey(res.getId()) && res.getStatus() != Resource.UPLOADED) {
			final Uploader uploader = new Uploader(list, configs, res);
			// The id is entered before the thread starts, so a second click handled before the
			// thread runs is still refused.
			uploaders.put(res.getId(), uploader);
			new Thread(new Runnable() {
				public void run() {
					try {
						uploader.run();
					} finally {
						// Removal is posted to the Swing thread, where the button actions read the
						// map. Because it sits in finally, it also runs when run throws, so the
						// resource can be uploaded again.
						SwingUtilities.invokeLater(() -> uploaders.remove(res.getId()));
					}
				}
			}, "uploader").start();
		}
	}

	public void pauseUpload() {
		Resource res = selected();
		// Pause reaches only an upload this window started that has not yet ended.
		if (res != null && uploaders.containsKey(res.getId())) {
			uploaders.get(res.getId()).pause();
		}
	}

	public void deleteResource() {
		Resource res = selected();
		// Deleting is refused while the resource is uploading.
		if (res != null && !uploaders.containsKey(res.getId())) {
			if (generater == null) {
				generater = new ResourceGenerater(this);
			}
			// The generator is asked to remove files only when works/<id> exists; the storage row
			// and the list row are removed either way.
			if (new File("works/" + res.getId()).exists()) {
				generater.remove(res.getId());
			}
			storage.deleteResource(res.getId());
			resources.removeElement(res);
		}
	}

	public void showConfig() {
		// configs is reloaded after the dialog call returns, so uploads started later use the
		// stored settings.
		new ConfigDialog(this, configs);
		configs = storage.loadConfigs();
	}

	/**
	 * 生成新资源: the generate dialog asks name and description; a resource that got a name is
	 * saved and listed.
	 */
	public void generateResource(Resource res) {
		if (generater == null) {
			generater = new ResourceGenerater(this);
		}
		generater.generate(res, configs);
		// A null or empty name after generate means nothing is kept. Otherwise the list image is
		// the first slide, 1.jpg, and the creation time is stamped in 24-hour yyyy-MM-dd HH:mm:ss
		// form before the resource is saved and listed.
		if (res.getName() != null && !"".equals(res.getName())) {
			res.setImagePath("works/" + res.getId() + "/1.jpg");
			res.setCreateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			storage.insertResources(res);
			resources.addElement(res);
		}
	}

	public void refreshResource(Resource res) {
		storage.updateResources(res);
		// Repainting redraws every row through describe, so a new status or progress value shows.
		list.repaint();
	}

	/**
	 * 全局鼠标与键盘监听: a press or release anywhere on screen captures a slide while a course is
	 * recorded; with keyboard recording on, the start key starts or pauses, the stop key stops, and
	 * any other key captures a slide.
	 */
	class GlobalInputListener extends SwingKeyAdapter implements NativeMouseListener {
		/**
		 * Settings are read once, when the listener is created; a missing or non-numeric key
		 * setting makes Integer.parseInt throw here.
		 */
		private boolean keyboard = "true".equals(configs.get("course_record_keyboard_enable"));
		private int startKey = Integer.parseInt(configs.get("course_record_start_key"));
		private int stopKey = Integer.parseInt(configs.get("course_record_stop_key"));

		@Override
		public void nativeMousePressed(NativeMouseEvent e) {
			// Mouse events go to the recorder whenever one has been created.
			if (recorder != null) {
				recorder.captureScreenKeyDown(e.getX(), e.getY());
			}
		}

		@Override
		public void nativeMouseReleased(NativeMouseEvent e) {
			if (recorder != null) {
				recorder.captureScreenKeyUp(e.getX(), e.getY());
			}
		}

		@Override
		public void keyPressed(KeyEvent e) {
			// The keys belong to the recorder bar, which hides this window while it is up.
			if (!keyboard || recorder == null || ResourceMaker.this.isVisible()) {
				return;
			}
			// The start key toggles audio recording, the stop key stops it, and every other key
			// counts as a slide capture press.
			if (e.getKeyCode() == startKey) {
				recorder.startOrPauseAudioRecord();
			} else if (e.getKeyCode() == stopKey) {
				recorder.stopAudioRecord();
			} else {
				recorder.captureScreenKeyDown();
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {
			// A release ends the capture for any key except start and stop; unlike keyPressed, it
			// does not check whether this window is visible.
			if (keyboard && recorder != null && e.getKeyCode() != startKey && e.getKeyCode() != stopKey) {
				recorder.captureScreenKeyUp();
			}
		}
	}

	/** Registers the global hooks; their events arrive on the Swing event thread. */
	public void registerHooks() {
		// The hook library's logger is cut to warnings and kept off the parent handlers, so its
		// messages stay out of the console.
		Logger.getLogger(GlobalScreen.class.getPackage().getName()).setLevel(Level.WARNING);
		Logger.getLogger(GlobalScreen.class.getPackage().getName()).setUseParentHandlers(false);
		try {
			GlobalScreen.setEventDispatcher(new SwingDispatchService());
			// If this fails, the program still runs without global input, and the error is shown
			// through LoggerDialog.
			GlobalScreen.registerNativeHook();
			GlobalInputListener listener = new GlobalInputListener();
			GlobalScreen.addNativeMouseListener(listener);
			GlobalScreen.addNativeKeyListener(listener);
		} catch (NativeHookException e) {
			LoggerDialog.logger(e, "无法注册全局鼠标与键盘监听, 录制时请点击录制条.");
		}
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The window is created and shown on the Swing thread, and the hooks are
				// registered only after it is up.
				ResourceMaker maker = new ResourceMaker();
				maker.setVisible(true);
				maker.registerHooks();
			}
		});
	}
}
