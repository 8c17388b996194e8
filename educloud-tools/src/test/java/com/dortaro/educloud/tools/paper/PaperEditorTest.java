/*
 * JUnit tests for the exam paper editor, each starting from a fresh works directory and a new
 * ResourceMakerAccess. A test opens 试卷编辑器 either through newPaper and the 试卷制作 type choice, or
 * through editPaper on the first listed row. It then works only through the editor's widgets,
 * found by grey tip text, tooltip, alignment or label, and closes it with WINDOW_CLOSING, which
 * saves the paper. New papers then pass through 试卷生成, after which the test checks the Resource row
 * and parses the resource's paper.json back into a Paper. The render object's private popup, page
 * list and selection are read by reflection.
 */
package com.dortaro.educloud.tools.paper;

import static com.dortaro.educloud.tools.SwingSupport.all;
import static com.dortaro.educloud.tools.SwingSupport.dialog;
import static com.dortaro.educloud.tools.SwingSupport.field;
import static com.dortaro.educloud.tools.SwingSupport.later;
import static com.dortaro.educloud.tools.SwingSupport.mouseClick;
import static com.dortaro.educloud.tools.SwingSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortaro.educloud.tools.ResourceMakerAccess;
import com.dortaro.educloud.tools.SwingSupport;
import com.dortaro.educloud.tools.core.DataStorage;
import com.dortaro.educloud.tools.core.Resource;
import com.dortaro.educloud.tools.paper.model.Item;
import com.dortaro.educloud.tools.paper.model.Paper;
import com.dortaro.educloud.tools.paper.model.Question;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

import org.codehaus.jettison.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Makes an exam paper from the main window and edits it again, through the editor's own widgets.
 */
public class PaperEditorTest {

	private ResourceMakerAccess maker;

	@Before
	public void open() throws Exception {
		SwingSupport.freshWorks();
		maker = new ResourceMakerAccess();
	}

	@After
	public void close() throws Exception {
		maker.dispose();
	}

	/**
	 * Selects the type in the first combo box of 试卷制作 and presses the look and feel's OK button.
	 * The button text comes from UIManager, so the lookup works in any locale.
	 */
	private static void chooseType(String type) throws Exception {
		JDialog choice = dialog("试卷制作");
		onEdt(() -> {
			all(choice.getContentPane(), JComboBox.class).get(0).setSelectedItem(type);
			return null;
		});
		SwingSupport.click(choice.getContentPane(), UIManager.getString("OptionPane.okButtonText"));
	}

	/**
	 * Runs on the event thread and counts only showing components, so widgets on hidden pages are
	 * skipped. get() fails the test with NoSuchElementException when nothing matches.
	 */
	private static <T extends Component> T find(Container root, Class<T> type, java.util.function.Predicate<T> p)
			throws Exception {
		return onEdt(() -> all(root, type).stream().filter(c -> c.isShowing() && p.test(c)).findFirst().get());
	}

	/**
	 * Sets the whole text at once on the event thread rather than sending key events.
	 */
	private static void type(JTextField f, String text) throws Exception {
		onEdt(() -> {
			f.setText(text);
			return null;
		});
	}

	/**
	 * Fields are found by their current text, which for an untouched field is its grey tip; once
	 * the field is typed into, the tip no longer matches.
	 */
	private static JTextField fieldWith(Container root, String tip) throws Exception {
		return find(root, JTextField.class, f -> tip.equals(f.getText()));
	}

	/**
	 * Reads the editor's paperModel and then that model's listener. The tests use this listener as
	 * the render object that holds popupMenu, items, lastSelect and the menu items.
	 */
	private static Object render(JDialog editor) throws Exception {
		return onEdt(() -> {
			Paper paper = field(editorOf(editor), "paperModel");
			return field(paper, "listener");
		});
	}

	/**
	 * The editor is reached through one of its window listeners: a nested class of PaperEditor,
	 * whose this$0 field refers to the enclosing editor.
	 */
	private static PaperEditor editorOf(JDialog editor) throws Exception {
		for (java.awt.event.WindowListener l : editor.getWindowListeners()) {
			// startsWith matches nested class names such as PaperEditor followed by a dollar sign
			// and a suffix.
			if (l.getClass().getName().startsWith(PaperEditor.class.getName()))
				return field(l, "this$0");
		}
		throw new AssertionError("no editor");
	}

	/** Toolbar buttons listen to mouse clicks; they are found by their tooltips. */
	private static void toolbar(JDialog editor, String tip) throws Exception {
		mouseClick(find(editor.getContentPane(), JButton.class, b -> tip.equals(b.getToolTipText())), 1);
		Thread.sleep(200);
	}

	/** Adds a page after the selected one and gives it a type. */
	private static JPanel addQuestion(JDialog editor, String kind) throws Exception {
		toolbar(editor, "在后面插入新的试题");
		// The new page offers type buttons. Clicking the one with the kind's text turns it into
		// that question type, whose panel contains a label reading the kind followed by 题.
		mouseClick(find(editor.getContentPane(), JButton.class, b -> kind.equals(b.getText())), 1);
		Thread.sleep(200);
		JLabel kindLabel = find(editor.getContentPane(), JLabel.class, l -> (kind + "题").equals(l.getText()));
		// That label's parent panel is returned, so later lookups stay inside the question.
		return onEdt(() -> (JPanel) kindLabel.getParent());
	}

	/** Opens the first listed paper with 编辑试卷. */
	private JDialog editFirst() throws Exception {
		// Queued, with select(0) run first in the same task, because editPaper opens the editor
		// dialog that the caller then polls for.
		later(() -> {
			maker.select(0);
			maker.frame.editPaper();
		});
		return dialog("试卷编辑器");
	}

	/** Closes the editor as its close box does, which saves the paper. */
	private static void closeEditor(JDialog editor) {
		later(() -> editor.dispatchEvent(new WindowEvent(editor, WindowEvent.WINDOW_CLOSING)));
	}

	/**
	 * Parses the UTF-8 file with Jettison's JSONObject into a Paper, the same way the saved file
	 * is read back.
	 */
	private static Paper saved(File json) throws Exception {
		return new Paper(new JSONObject(new String(Files.readAllBytes(json.toPath()), "utf-8")));
	}

	@Test
	public void newExamPaperIsWrittenGeneratedAndListed() throws Exception {
		// The cover source is written to the working directory, outside works, so freshWorks does
		// not remove it.
		File cover = new File("cover-src.jpg");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", cover);
		later(maker.frame::newPaper);
		chooseType("考试");
		JDialog editor = dialog("试卷编辑器");
		Container root = editor.getContentPane();

		// The title field is the only text field with centred alignment.
		type(find(root, JTextField.class, f -> f.getHorizontalAlignment() == JTextField.CENTER), "期中考试");
		mouseClick(find(root, JLabel.class, l -> "双击选择封面图片".equals(l.getText())), 2);
		JFileChooser chooser = null;
		// Double-clicking the cover label opens a file chooser. This loop polls up to 100 times,
		// 50 ms apart, for any showing dialog that contains one.
		for (int i = 0; i < 100 && chooser == null; i++) {
			Thread.sleep(50);
			chooser = onEdt(() -> {
				for (java.awt.Window w : java.awt.Window.getWindows())
					if (w.isShowing() && w instanceof JDialog && !all((JDialog) w, JFileChooser.class).isEmpty())
						return all((JDialog) w, JFileChooser.class).get(0);
				return null;
			});
		}
		JFileChooser files = chooser;
		onEdt(() -> {
			// approveSelection acts as if the chooser's approve button were pressed with the cover
			// file selected.
			files.setSelectedFile(cover.getAbsoluteFile());
			files.approveSelection();
			return null;
		});
		Thread.sleep(300);
		type(fieldWith(root, "输入试卷及格分"), "60"); // typed before the total is set
		type(fieldWith(root, "输入试卷总分"), "100");
		type(fieldWith(root, "输入开始时间, yyyy-mm-dd hh:mi:ss"), "2026-12-01 08:00:00");

		// The first option is filled and the second radio button is picked, which is saved below
		// as answer B.
		JPanel single = addQuestion(editor, "单选");
		type(find(single, JTextField.class, f -> "输入选项".equals(f.getText())), "北京");
		onEdt(() -> {
			all(single, JRadioButton.class).get(1).doClick();
			return null;
		});
		type(fieldWith(root, "输入试题解析"), "首都");
		JPanel multi = addQuestion(editor, "多选");
		// Clicking the third checkbox and then the first is stored as the sorted answer A,C.
		onEdt(() -> {
			all(multi, JCheckBox.class).get(2).doClick();
			all(multi, JCheckBox.class).get(0).doClick();
			return null;
		});
		JPanel match = addQuestion(editor, "匹配");
		DrawPanel draw = onEdt(() -> all(match, DrawPanel.class).get(0));
		// A then B on the left: B replaces A as the chosen end, so B joins 3.
		String[] ends = { "L0", "L1", "R2", "L0", "R3", "L2", "R1", "L3", "R0" };
		// The ends are taken in pairs, left then right, apart from the A-then-B start. The
		// remaining pairs join A to R3, C to R1 and D to R0; right index n is saved as n + 1,
		// which gives A-4,B-3,C-2,D-1.
		for (String end : ends) {
			List<JLabel> marks = onEdt(() -> all(draw, JLabel.class));
			// Left ends are told apart from right ends by an x below 20, and each label's name
			// holds the end's index.
			mouseClick(marks.stream().filter(l -> (l.getX() < 20) == end.startsWith("L") && l.getName().equals(end.substring(1)))
					.findFirst().get(), 1);
			Thread.sleep(50);
		}
		JPanel truefalse = addQuestion(editor, "判断");
		onEdt(() -> {
			all(truefalse, JRadioButton.class).get(1).doClick();
			return null;
		});

		// The popup opens on a right press (X11) and on a right release (other platforms). Insert
		// before the selected (last) page from it, then delete: the highlighted new page goes, the
		// true/false question stays.
		Object render = render(editor);
		JPopupMenu popup = field(render, "popupMenu");
		// Index 4 of items is the last page: the title page comes first, then the four questions.
		JLabel last = onEdt(() -> ((List<ItemPage>) field(render, "items")).get(4).getLabel());
		// The popup is hidden before each event, so the press and the release are each shown to
		// open it on their own.
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
			onEdt(() -> {
				popup.setVisible(false);
				last.dispatchEvent(new MouseEvent(last, id, System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 5,
						5, 1, true, MouseEvent.BUTTON3));
				return null;
			});
			assertTrue(onEdt(popup::isVisible));
		}
		onEdt(() -> {
			((JMenuItem) field(render, "binsertItem")).doClick();
			return null;
		});
		// Inserting before the last page puts the new page at index 4 and pushes the true/false
		// page to 5; deleting it then leaves four questions.
		assertEquals(4, (int) field(render, "lastSelect")); // the new page
		onEdt(() -> {
			((JMenuItem) field(render, "deleteItem")).doClick();
			return null;
		});
		// Saving writes the paper to works/temp before generation places it under the resource's
		// id.
		toolbar(editor, "保存试卷");
		assertTrue(new File("works/temp/paper.json").exists());

		closeEditor(editor);
		// Closing a new paper leads to 试卷生成. Only its second field is filled here, yet the row's
		// name checked below equals the title typed in the editor.
		JDialog gen = dialog("试卷生成");
		type(onEdt(() -> all(gen.getContentPane(), JTextField.class).get(1)), "第一学期");
		mouseClick(find(gen.getContentPane(), JButton.class, b -> "确定".equals(b.getText())), 1);
		SwingSupport.closed(gen);

		Resource res = DataStorage.getInstance().loadResources().get(0);
		assertEquals("期中考试", res.getName());
		assertEquals(Resource.EXAM_TYPE, res.getType());
		// Four questions: the inserted page was deleted again.
		assertEquals(4, res.getQueNum());
		assertEquals(1, maker.listSize().intValue());
		Paper paper = saved(new File("works/" + res.getId() + "/paper.json"));
		String raw = new String(Files.readAllBytes(new File("works/" + res.getId() + "/paper.json").toPath()), "utf-8");
		// The raw JSON must show max as the float 100.0 and the single-choice answer B, and must
		// contain no single quotes anywhere.
		assertTrue(raw.contains("\"max\":100.0,") && raw.contains("\"answer\":\"B\"") && !raw.contains("'"));
		assertEquals(res.getId(), paper.getId());
		assertEquals("EXAM", paper.getType());
		assertEquals(100f, paper.getMax(), 0);
		assertEquals(60f, paper.getPass(), 0);
		assertEquals("2026-12-01 08:00:00", paper.getStartTime());
		List<Question> qs = paper.getQuestions();
		assertEquals("Selection", qs.get(0).getType());
		assertEquals("B", qs.get(0).getAnswer());
		assertEquals("北京", qs.get(0).getItemDescription(0));
		assertEquals("首都", qs.get(0).getAnalyse());
		assertEquals("Choice", qs.get(1).getType());
		assertEquals("A,C", qs.get(1).getAnswer());
		assertEquals("Matching", qs.get(2).getType());
		assertEquals("A-4,B-3,C-2,D-1", qs.get(2).getAnswer());
		assertEquals("TrueFalse", qs.get(3).getType());
		assertEquals("错误", qs.get(3).getAnswer());
		// The cover is stored as 1.jpg beside the paper, and works/temp must be empty afterwards.
		assertTrue(new File("works/" + res.getId() + "/1.jpg").exists());
		assertEquals(0, new File("works/temp").list().length);
	}

	@Test
	public void listedPaperIsEditedAndTheChangeKept() throws Exception {
		// Builds a one-question paper, its folder, its cover and its row by hand, then recreates
		// the maker so its list shows the row.
		Paper paper = new Paper();
		paper.setName("单元测验");
		paper.setType("EXAM");
		paper.setMax(50f);
		paper.setPass(30f);
		Question q = new Question();
		q.setType("Selection");
		q.setBody("题干\n第二行");
		q.setAnswer("C");
		paper.getQuestions().add(q);
		File dir = new File("works/" + paper.getId());
		dir.mkdirs();
		// The paper's toString output is the JSON text that saved parses back.
		Files.write(new File(dir, "paper.json").toPath(), paper.toString().getBytes("utf-8"));
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "1.jpg"));
		Resource res = new Resource(paper.getId());
		res.setName("单元测验");
		res.setType(Resource.EXAM_TYPE);
		res.setQueNum(1);
		DataStorage.getInstance().insertResources(res);
		maker.dispose();
		maker = new ResourceMakerAccess();

		JDialog editor = editFirst();
		Container root = editor.getContentPane();
		// Loading must restore answer C as a selected radio button and the cover as a label with
		// an icon, 320 wide.
		assertTrue(find(root, JRadioButton.class, r -> "C".equals(r.getText())).isSelected());
		assertTrue(find(root, JLabel.class, l -> l.getIcon() != null && l.getWidth() == 320) != null);
		JTextField max = fieldWith(root, "50.0");
		type(max, ""); // emptied while the user retypes it
		type(max, "40");
		assertTrue(find(root, JTextArea.class, a -> "题干\n第二行".equals(a.getText())) != null);
		type(find(root, JTextField.class, f -> f.getHorizontalAlignment() == JTextField.CENTER), "单元测验二");
		addQuestion(editor, "判断");
		JTextField analyse = fieldWith(root, "输入试题解析");
		onEdt(() -> { // taking focus clears the grey tip, which is no edit
			analyse.dispatchEvent(new FocusEvent(analyse, FocusEvent.FOCUS_GAINED));
			return null;
		});
		// Closing a paper that is already listed saves it directly into its folder; no 试卷生成 dialog
		// follows.
		closeEditor(editor);
		SwingSupport.closed(editor);

		assertEquals("单元测验二", saved(new File(dir, "paper.json")).getName());
		assertEquals(40f, saved(new File(dir, "paper.json")).getMax(), 0);
		// Two questions: the original single choice plus the added true/false page.
		assertEquals(2, saved(new File(dir, "paper.json")).getQueNum());
		// The row is read after a new maker is built, so the edited name and question count must
		// have reached storage.
		maker.dispose();
		maker = new ResourceMakerAccess();
		Resource again = DataStorage.getInstance().loadResources().get(0);
		assertEquals("单元测验二", again.getName());
		assertEquals(2, again.getQueNum());

		// Opened and closed once more: the lines, the empty fields and the two true/false options stay.
		JDialog second = editFirst();
		closeEditor(second);
		SwingSupport.closed(second);
		Paper reopened = saved(new File(dir, "paper.json"));
		assertEquals("题干\n第二行", reopened.getQuestions().get(1).getBody());
		// Fields that were never filled stay absent instead of holding their grey tips.
		assertNull(reopened.getQuestions().get(1).getAnalyse());
		assertNull(reopened.getDescription());
		assertNull(reopened.getOverTime());
		List<Item> options = reopened.getQuestions().get(0).getItems(); // added after the title page
		assertEquals(2, options.size());
		// The true/false options carry the values 1 and 2.
		assertEquals(1, options.get(0).getValue());
		assertEquals(2, options.get(1).getValue());
	}

	@Test
	public void paperNamedInGenerateKeepsItsRowAndTheTextAsTyped() throws Exception {
		later(maker.frame::newPaper);
		// A 评估 paper; no title is typed in the editor.
		chooseType("评估");
		JDialog editor = dialog("试卷编辑器");
		JPanel single = addQuestion(editor, "单选");
		// The backslashes must come through JSON writing and reading unchanged.
		type(find(single, JTextField.class, f -> "输入选项".equals(f.getText())), "C:\\temp\\new");
		JTextArea body = find(single, JTextArea.class, a -> "请输入试题题干".equals(a.getText()));
		onEdt(() -> { // typed, then shortened by one character
			body.dispatchEvent(new FocusEvent(body, FocusEvent.FOCUS_GAINED));
			body.setText("abcd");
			// remove(3, 1) deletes the fourth character, leaving abc.
			body.getDocument().remove(3, 1);
			return null;
		});
		closeEditor(editor);
		JDialog gen = dialog("试卷生成");
		type(onEdt(() -> all(gen.getContentPane(), JTextField.class).get(0)), "问卷一");
		type(onEdt(() -> all(gen.getContentPane(), JTextField.class).get(1)), "说明");
		mouseClick(find(gen.getContentPane(), JButton.class, b -> "确定".equals(b.getText())), 1);
		SwingSupport.closed(gen);
		File json = new File("works/" + DataStorage.getInstance().loadResources().get(0).getId() + "/paper.json");
		// The paper file keeps no name; the name typed in 试卷生成 is stored only in the row.
		assertNull(saved(json).getName());

		// Opened and closed twice: the title page shows the row's name, and the row keeps it.
		for (int i = 0; i < 2; i++) {
			JDialog again = editFirst();
			assertEquals("问卷一",
					find(again.getContentPane(), JTextField.class, f -> f.getHorizontalAlignment() == JTextField.CENTER)
							.getText());
			closeEditor(again);
			SwingSupport.closed(again);
		}
		Resource res = DataStorage.getInstance().loadResources().get(0);
		assertEquals("问卷一", res.getName());
		assertEquals("说明", res.getDescription());
		Question q = saved(json).getQuestions().get(0);
		// Both the backslash text and the shortened body are read back exactly as typed.
		assertEquals("C:\\temp\\new", q.getItemDescription(0));
		assertEquals("abc", q.getBody());
	}

	@Test
	public void unreadablePaperOpensNoEditor() throws Exception {
		Resource lost = new Resource("lost"); // listed, but works/lost/paper.json is missing
		lost.setType(Resource.EXAM_TYPE);
		DataStorage.getInstance().insertResources(lost);
		maker.dispose();
		maker = new ResourceMakerAccess();
		later(() -> {
			maker.select(0);
			maker.frame.editPaper();
		});
		// The failed open shows a message dialog whose title is not relied on, so any showing
		// dialog is accepted.
		JDialog error = dialog("");
		SwingSupport.click(error.getContentPane(), UIManager.getString("OptionPane.okButtonText"));
		SwingSupport.closed(error);
		later(maker.frame::newPaper); // the failed one holds no editor open
		JDialog choice = dialog("试卷制作");
		// Cancelling also closes this dialog, so no window is left open for the next test.
		SwingSupport.click(choice.getContentPane(), UIManager.getString("OptionPane.cancelButtonText"));
		SwingSupport.closed(choice);
	}

	@Test
	public void cancelledTypeChoiceSavesNothing() throws Exception {
		later(maker.frame::newPaper);
		JDialog choice = dialog("试卷制作");
		SwingSupport.click(choice.getContentPane(), UIManager.getString("OptionPane.cancelButtonText"));
		SwingSupport.closed(choice);
		// A short wait lets any queued follow-up run before the checks.
		Thread.sleep(300);
		assertFalse(new File("works/temp/paper.json").exists());
		assertEquals(0, maker.listSize().intValue());
	}
}
