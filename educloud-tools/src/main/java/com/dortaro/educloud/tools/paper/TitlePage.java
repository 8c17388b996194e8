/*
 * Builds the cover page of a paper: a picture slot and name field in the main panel, and the
 * paper's attributes in a side panel. Each panel is built once, on first request. Every edit made
 * through UIHelper fields and selects comes back through propertyChange, which writes it onto the
 * shared Paper. Score, time and rule settings appear only for EXAM papers. The rule selects show
 * the values of the PaperRules maps, while the paper stores their codes.
 */
package com.dortaro.educloud.tools.paper;

import com.dortaro.educloud.tools.paper.model.Paper;
import com.dortaro.educloud.tools.paper.model.PaperRules;

import java.awt.Color;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class TitlePage implements ItemPage,PropertyChangeListener {
	private Paper paper;
	private JLabel label = new JLabel("封面");
	private JPanel panel = new JPanel();
	private JPanel attrs = new JPanel();
	private boolean initialized = false;

	public TitlePage(Paper paper){
		this.paper = paper;
		label.setName(paper.getId());
		panel.setName(paper.getId());
	}
	
	@Override
	public String getId() {
		return paper.getId();
	}

	@Override
	public JLabel getLabel() {
		return label;
	}

	@Override
	public JPanel getPanel() {
		if(!initialized){
			panel.setLayout(null);
			initialized = true;
			JLabel picLabel = UIHelper.newImageLabel("双击选择封面图片",this.panel, "picture", this, "1.jpg",paper.getId(), 320, 240);
			picLabel.setLocation(140, 60);
			panel.add(picLabel);
			JTextField nameField = UIHelper.newTextField("输入试卷名称","paper_name",this,paper.getName());
			// The panel name is the paper id set in the constructor, so whenever that id is
			// present the name field is filled again from the paper.
			if(panel.getName() != null){
				nameField.setText(paper.getName());
			}
			nameField.setHorizontalAlignment(JTextField.CENTER);
			// The 290-wide field starts at 155, which centres it on x=300, the same centre as the
			// 320-wide picture placed at 140.
			nameField.setBounds(new Rectangle(155, 305, 290, 40));
			panel.add(nameField);
		}
		return panel;
	}

	@Override
	public JPanel getAttrs() {
		// Built once: the type label and description are always added, so later calls find
		// components and return the same panel.
		if(attrs.getComponentCount() == 0){
			attrs.setLayout(null);
			attrs.setBackground(Color.white);
			JLabel typeLabel = new JLabel(paper.getType());
			UIHelper.fillComponent(attrs, typeLabel, 80, "试卷类型:",1);
			JTextField descField = UIHelper.newTextField("输入试卷描述","paper_desc",this,paper.getDescription());
			UIHelper.fillComponent(attrs, descField, 500, "试卷描述:",2);
			if("EXAM".equals(paper.getType())){
				// An unset total shows as an empty value rather than the text null, while a stored
				// total shows in Float form, e.g. 100.0.
				JTextField maxField = UIHelper.newTextField("输入试卷总分","paper_max",this, paper.getMax() != null ? (paper.getMax()+"") : null);
				UIHelper.fillComponent(attrs, maxField, 200, "试卷总分:",3);
				JTextField passField = UIHelper.newTextField("输入试卷及格分","paper_pass",this, paper.getPass() != null ? (paper.getPass()+"") : null);
				UIHelper.fillComponent(attrs, passField, 200, "试卷及格分:",4);
				JTextField bTimeField = UIHelper.newTextField("输入开始时间, yyyy-mm-dd hh:mi:ss","paper_btime",this,paper.getStartTime());
				UIHelper.fillComponent(attrs, bTimeField, 200, "开始时间:",5);
				JTextField oTimeField = UIHelper.newTextField("输入截止时间, yyyy-mm-dd hh:mi:ss","paper_otime",this,paper.getOverTime());
				UIHelper.fillComponent(attrs, oTimeField, 200, "截止时间:",6);
				// The select offers the display values of the rule map. The stored code looks up
				// the preselected value and falls back to Always when none is stored.
				Object[] repeats = PaperRules.repeatRules.values().toArray();
				String repeatKey = paper.getRepeat() != null ? paper.getRepeat() : "Always";
				JPanel repeatPanel = UIHelper.newSelect("paper_repeat", this, "选择重复访问规则", "重复访问规则", repeats, PaperRules.repeatRules.get(repeatKey));
				UIHelper.fillComponent(attrs, repeatPanel, 300, "重复访问规则:",7);
				Object[] replys = PaperRules.replyRules.values().toArray();
				// Reply rules fall back to All, while repeat and review rules fall back to Always.
				String replyKey = paper.getReply() != null ? paper.getReply() : "All";
				JPanel replyPanel = UIHelper.newSelect("paper_reply", this, "选择答卷回传规则", "答卷回传规则", replys, PaperRules.replyRules.get(replyKey));
				UIHelper.fillComponent(attrs, replyPanel, 300, "答卷回传规则:",8);
				Object[] reviews = PaperRules.reviewRules.values().toArray();
				String reviewKey = paper.getReview() != null ? paper.getReview() : "Always";
				JPanel reviewPanel = UIHelper.newSelect("paper_review", this, "选择查看解析规则", "查看解析规则", reviews, PaperRules.reviewRules.get(reviewKey));
				UIHelper.fillComponent(attrs, reviewPanel, 300, "查看解析规则:",9);
			}
		}
		return attrs;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String propertyName = evt.getPropertyName();
		String val = (String)evt.getNewValue();
		val = val.replaceAll("\"", "'");
		// The checks are separate ifs, but each property name matches at most one, so at most one
		// setter runs per event.
		if("paper_name".equals(propertyName)){
			paper.setName(val);
		}
		if("paper_desc".equals(propertyName)){
			paper.setDescription(val);
		}
		// An emptied score field (the user retyping it) leaves the score unset; text that is no
		// number keeps the last score.
		if("paper_max".equals(propertyName)){
			try{
				paper.setMax("".equals(val) ? null : Float.valueOf(val));
			}catch(NumberFormatException e){
			}
		}
		if("paper_pass".equals(propertyName) && "".equals(val)){
			paper.setPass(null);
		}else if("paper_pass".equals(propertyName)){
			float pass;
			try{
				pass = Float.valueOf(val) ;
			}catch(NumberFormatException e){
				// Text that is no number returns early and keeps the previous pass mark. No later
				// check can match paper_pass, so nothing is skipped.
				return;
			}
			// The pass mark must be strictly below the total. With a total of 100, entering 100
			// shows the dialog and keeps the previous pass mark; with no total it is stored.
			if(paper.getMax() == null || pass < paper.getMax()){
				paper.setPass(pass);
			}else{
				JOptionPane.showMessageDialog(attrs,"及格分数应该小于试卷总分数.");
			}
		}
		if("paper_btime".equals(propertyName)){
			paper.setStartTime(val);
		}
		if("paper_otime".equals(propertyName)){
			paper.setOverTime(val);
		}
		if("paper_repeat".equals(propertyName)){
			// The chosen display value is turned back into a code with the same map that filled
			// the select, so the paper keeps the rule code rather than its caption.
			String code = PaperRules.value2code(val, PaperRules.repeatRules);
			paper.setRepeat(code);
		}
		if("paper_reply".equals(propertyName)){
			String code =  PaperRules.value2code(val, PaperRules.replyRules);
			paper.setReply(code);
		}
		if("paper_review".equals(propertyName)){
			String code =  PaperRules.value2code(val, PaperRules.reviewRules);
			paper.setReview(code);
		}
	}

}
