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
		page.propertyChange(new PropertyChangeEvent(this, "paper_max", null, "100"));
		page.propertyChange(new PropertyChangeEvent(this, "paper_pass", null, "60"));
		assertEquals(60f, paper.getPass(), 0);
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
		draw.setAnswer("null");
		assertEquals("A-null,B-null,C-null,D-null", draw.getAnswer());
		draw.setAnswer("A-2,B-1,C-4,D-3");
		assertEquals("A-2,B-1,C-4,D-3", draw.getAnswer());
	}
}
