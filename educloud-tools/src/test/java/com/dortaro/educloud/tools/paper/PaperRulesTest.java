/*
 * Unit tests for the rules behind the paper editor, run on page objects and models without the
 * main window. They cover how TitlePage handles paper_max and paper_pass events,
 * PaperRules.value2code, sorted multiple-choice answers in QuesPage, DrawPanel's matching answer
 * strings, and cancelling the rule picker on the title page. Only the warning dialog and the
 * rule-choice dialog need queuing and polling.
 */
package com.dortaro.educloud.tools.paper;

import static com.dortaro.educloud.tools.SwingSupport.all;
import static com.dortaro.educloud.tools.SwingSupport.later;
import static com.dortaro.educloud.tools.SwingSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dortaro.educloud.tools.SwingSupport;
import com.dortaro.educloud.tools.paper.model.Paper;
import com.dortaro.educloud.tools.paper.model.PaperRules;
import com.dortaro.educloud.tools.paper.model.Question;

import java.beans.PropertyChangeEvent;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.junit.Test;

/**
 * The rules the paper editor rests on: pass mark, rule codes, multiple-choice answers, matching.
 */
public class PaperRulesTest {

	@Test
	public void passMarkMustStayBelowTheTotal() throws Exception {
		Paper paper = new Paper();
		paper.setType("EXAM");
		TitlePage page = new TitlePage(paper);
		// Events go straight to propertyChange, as the title page's fields would send them. A
		// total of 100 followed by a pass of 60 is accepted.
		page.propertyChange(new PropertyChangeEvent(this, "paper_max", null, "100"));
		page.propertyChange(new PropertyChangeEvent(this, "paper_pass", null, "60"));
		assertEquals(60f, paper.getPass(), 0);
		// A pass equal to the total is refused with a warning dialog, queued because the dialog
		// would block. The earlier pass of 60 stays.
		later(() -> page.propertyChange(new PropertyChangeEvent(this, "paper_pass", null, "100")));
		JDialog warning = SwingSupport.dialog("");
		SwingSupport.click(warning.getContentPane(), UIManager.getString("OptionPane.okButtonText"));
		SwingSupport.closed(warning);
		assertEquals(60f, paper.getPass(), 0);
	}

	@Test
	public void ruleTextsMapBackToCodes() {
		assertEquals("Failed", PaperRules.value2code("失败后允许重复答题", PaperRules.repeatRules));
		assertEquals("Result", PaperRules.value2code("仅回送分数，不回送用户答案", PaperRules.replyRules));
		assertEquals("Submited", PaperRules.value2code("提交答卷后允许看解析", PaperRules.reviewRules));
		// A text from a different rule list maps to null, and so does null.
		assertNull(PaperRules.value2code("不允许重复答题", PaperRules.reviewRules));
		assertNull(PaperRules.value2code(null, PaperRules.repeatRules));
	}

	@Test
	public void multipleChoiceAnswersStaySorted() throws Exception {
		assertEquals("A,B,C", QuesPage.sortChoice("C,A,B"));
		Paper paper = new Paper();
		paper.setType("EXAM");
		Question q = new Question();
		q.setType("Choice");
		q.setAnswer("A,C");
		QuesPage page = new QuesPage(q, paper);
		List<JCheckBox> boxes = onEdt(() -> all(page.getPanel(), JCheckBox.class));
		// The boxes are indexed A = 0, B = 1, C = 2. Starting from A,C: clicking B adds it,
		// clicking B again removes it, clicking A leaves C, and clicking C leaves the empty
		// string.
		String[] expected = { "A,B,C", "A,C", "C", "" };
		int[] clicks = { 1, 1, 0, 2 };
		for (int i = 0; i < clicks.length; i++) {
			JCheckBox box = boxes.get(clicks[i]);
			onEdt(() -> {
				box.doClick();
				return null;
			});
			assertEquals(expected[i], q.getAnswer());
		}
	}

	@Test
	public void matchingAnswersRoundTrip() {
		DrawPanel draw = new DrawPanel();
		// The text null gives every letter a null partner.
		draw.setAnswer("null");
		assertEquals("A-null,B-null,C-null,D-null", draw.getAnswer());
		draw.setAnswer("A-null,B-2,C-null,D-null");
		assertEquals("A-null,B-2,C-null,D-null", draw.getAnswer());
		draw.setSize(200, 94);
		java.awt.Graphics g = new java.awt.image.BufferedImage(200, 94, java.awt.image.BufferedImage.TYPE_INT_RGB)
				.getGraphics();
		draw.paint(g); // an unpaired name draws no line
		draw.setAnswer("A-2,B-1,C-4,D-3");
		assertEquals("A-2,B-1,C-4,D-3", draw.getAnswer());
		draw.paint(g);
		assertEquals(8, draw.getComponentCount()); // the eight ends are made once, not on every paint
	}

	@Test
	public void cancelledRuleChoiceKeepsTheRule() throws Exception {
		Paper paper = new Paper();
		paper.setType("EXAM");
		// The first button in the attributes panel opens 重复访问规则, and the first label beside it
		// shows the current rule.
		JPanel attrs = new TitlePage(paper).getAttrs();
		javax.swing.JButton pick = all(attrs, javax.swing.JButton.class).get(0);
		JLabel shown = all((JPanel) pick.getParent(), JLabel.class).get(0);
		String rule = shown.getText();
		SwingSupport.mouseClick(pick, 1);
		JDialog choice = SwingSupport.dialog("重复访问规则");
		SwingSupport.click(choice.getContentPane(), UIManager.getString("OptionPane.cancelButtonText"));
		SwingSupport.closed(choice);
		assertEquals(rule, onEdt(shown::getText));
		// A new paper's repeat rule code is Always, and cancelling the picker keeps it.
		assertEquals("Always", paper.getRepeat());
	}
}
