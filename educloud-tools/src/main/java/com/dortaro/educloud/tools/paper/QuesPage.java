/*
 * Builds the editing view for one question of a paper and writes every edit straight into the
 * shared Question object. getPanel lays the view out once with absolute coordinates. An untyped
 * question first shows type buttons, and the chosen button (or the stored type) makes viewQues add
 * the body, two image slots and the option widgets for that type. Text fields, image labels and
 * selects made through UIHelper report edits back through propertyChange under names such as
 * que_body, image1 or item_2, which it maps onto the question. In an EXAM paper the answer buttons
 * set the answer directly from their own listeners.
 */
package com.dortaro.educloud.tools.paper;

import com.dortaro.educloud.tools.paper.model.Item;
import com.dortaro.educloud.tools.paper.model.Paper;
import com.dortaro.educloud.tools.paper.model.Question;

import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class QuesPage implements ItemPage,PropertyChangeListener{
	private Question que = null;
	private JLabel label = new JLabel();
	private JPanel panel = new JPanel();
	private JPanel attrs = new JPanel();
	/**
	 * Guards the one-time build in getPanel, so repeated calls return the same populated panel.
	 */
	private boolean initialized = false;
	/**
	 * Compared with EXAM to decide which type buttons, answer widgets and attribute fields are
	 * offered.
	 */
	private String paperType = null;
	private String paperId = null;
	/**
	 * Marks for the four left-hand options. An item's index picks its mark, so item_2 gets id C,
	 * and Choice answers are built from these letters.
	 */
	private String[] left_mks = new String[]{"A","B","C","D"};
	/**
	 * Marks for the Matching targets, used for item indexes 4 to 7 as right_mks[index-4], so
	 * item_5 gets id 2.
	 */
	private String[] right_mks = new String[]{"1","2","3","4"};
	
	
	/**
	 * Both label and panel carry the question id as their component name. Only the paper's type
	 * and id are read, once, here.
	 */
	public QuesPage(Question q,Paper model){
		this.que = q;
		label.setName(q.getId());
		panel.setName(q.getId());
		paperType = model.getType();
		paperId = model.getId();
	}
	
	@Override
	public String getId() {
		return que.getId();
	}

	@Override
	public JLabel getLabel() {
		label.setText("试题" + que.getId());
		return label;
	}

	@Override
	public JPanel getPanel() {
		if(!initialized){
			panel.setLayout(null);
			initialized = true;
			JLabel queId = new JLabel("ID:" + que.getId());
			queId.setBounds(new Rectangle(10, 5, 300, 20));
			queId.setForeground(Color.lightGray);
			panel.add(queId);
			if(que.getType() == null){	//类型未定: 显示题型选择按钮
				String[] btnsText = null;
				if("EXAM".equals(paperType)){
					btnsText = new String[]{"单选","多选","匹配","判断"};
				}else{
					btnsText = new String[]{"单选","多选","匹配","判断","简述"};
				}
				for(int i=0;i<btnsText.length;i++){
					JButton btn = new JButton(btnsText[i]);
					// The offsets centre either row on x=300: four buttons span 125 to 475
					// (125+90*3+80), and five span 80 to 520.
					if(btnsText.length == 4){
						btn.setBounds(125 + 90*i, 180, 80, 40);
					}else{
						btn.setBounds(80 + 90*i, 180, 80, 40);
					}
					btn.addMouseListener(new MouseAdapter() {
						@Override
						public void mouseClicked(MouseEvent e) {
							JButton btn = (JButton)e.getSource();
							// Starting at 1 leaves the ID label, the first component added,
							// visible while hiding every button. The buttons are hidden, not
							// removed, so the editor is laid out over them.
							for(int i=1;i<btn.getParent().getComponentCount();i++){
								Component comp = btn.getParent().getComponent(i);
								comp.setVisible(false);
							}
							// The button caption chooses the type in viewQues, since the
							// question's type is still null here.
							viewQues(btn.getText());
						}
					});
					panel.add(btn);
				}
			}else{
				// A question with a stored type skips the buttons and passes null, so viewQues
				// chooses by the stored type.
				viewQues(null);
			}
		}
		return panel;
	}

	/**
	 * Adds the shared widgets, then the widgets for one type, chosen by the clicked caption or,
	 * when text is null, by the stored type. A caption or type matching none of the four branches
	 * ends in the Other branch, which also covers 简述. Each branch writes its type back to the
	 * question before adding its widgets.
	 */
	private void viewQues(String text) {
		JScrollPane quesBody = UIHelper.newTextArea("请输入试题题干","que_body",this, que.getBody());
		quesBody.setBounds(new Rectangle(10, 30, 580, 110));
		panel.add(quesBody);
		
		// The two image slots report as image1 and image2, which propertyChange stores at image
		// indexes 0 and 1.
		JLabel image_a = UIHelper.newImageLabel("双击添加图片",this.panel, "image1", this, que.getImage(0),paperId, 120, 90);
		image_a.setLocation(10, 145);
		panel.add(image_a);
		JLabel image_b = UIHelper.newImageLabel("双击添加图片",this.panel, "image2", this, que.getImage(1),paperId, 120, 90);
		image_b.setLocation(140, 145);
		panel.add(image_b);
		
		if("单选".equals(text) || Question.qtype.Selection.name().equals(que.getType())){
			que.setType(Question.qtype.Selection.name());
			JLabel typeLabel = new JLabel("单选题");
			typeLabel.setBounds(540, 5, 40, 20);
			panel.add(typeLabel);
			ButtonGroup bgrp = new ButtonGroup();
			for(int i=0;i<4;i++){
				JRadioButton radio_a = new JRadioButton();
				radio_a.setText(left_mks[i]);
				// Rows step by 24 pixels from y=240, so the fourth row (i=3) sits at 312.
				int y = 240+24*i;
				radio_a.setBounds(10, y, 40, 22);
				bgrp.add(radio_a);
				panel.add(radio_a);
				// Field names item_0 to item_3 become the option index in propertyChange, which
				// stores item i with id left_mks[i].
				JTextField textField_a = UIHelper.newTextField("输入选项", "item_" + i, QuesPage.this, que.getItemDescription(i));
				textField_a.setBounds(50, y, 300, 22);
				panel.add(textField_a);
				// Only EXAM papers show and record a correct answer. For other papers the buttons
				// appear, but choosing one stores nothing.
				if(paperType.equals("EXAM")){
					String answer = que.getAnswer();
					if(answer != null && left_mks[i].equals(answer)){
						radio_a.setSelected(true);
					}
					radio_a.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent evt) {
							JRadioButton radio = (JRadioButton)evt.getSource();
							if(radio.isSelected()){
								String radioText = radio.getText();
								// The stored answer is the option letter, e.g. C for the third
								// button.
								que.setAnswer(radioText);
							}
						}
					});
				}
			}
		}else if("多选".equals(text) || Question.qtype.Choice.name().equals(que.getType())){
			que.setType(Question.qtype.Choice.name());
			JLabel typeLabel = new JLabel("多选题");
			typeLabel.setBounds(540, 5, 40, 20);
			panel.add(typeLabel);
			for(int i=0;i<4;i++){
				JCheckBox checkBox = new JCheckBox();
				checkBox.setText(left_mks[i]);
				if(paperType.equals("EXAM")){
					// The answer is a comma-separated list of letters, so a containment check
					// ticks each box; e.g. answer A,C ticks A and C.
					if(que.getAnswer() != null && que.getAnswer().indexOf(left_mks[i]) >= 0){
						checkBox.setSelected(true);
					}
				}
				int y = 240+24*i;
				checkBox.setBounds(10, y, 40, 22);
				panel.add(checkBox);
				JTextField textField_a = UIHelper.newTextField("输入选项", "item_" + i, QuesPage.this, que.getItemDescription(i));
				textField_a.setBounds(50, y, 300, 22);
				panel.add(textField_a);
				if(paperType.equals("EXAM")){
					checkBox.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent evt) {
							JCheckBox ckbox = (JCheckBox)evt.getSource();
							String newAns = null;
							String oldAns = que.getAnswer();
							String ckboxText = ckbox.getText();
							// Ticking appends the letter and re-sorts: with old answer C, ticking
							// A gives C,A, which sortChoice turns into A,C.
							if(ckbox.isSelected()){
								if(oldAns != null && oldAns.length()>0 ){
									oldAns = oldAns + "," + ckboxText;
									newAns = sortChoice(oldAns);
								}else{
									newAns = ckboxText;
								}
							}else{
								// Unticking cuts the letter out by position. From A,B,C, unticking
								// B gives left 2, so the comma before B and B itself go, leaving A
								// plus ,C = A,C. A sole letter leaves an empty answer, and a
								// leading letter drops along with the comma after it, so A,C minus
								// A gives C.
								int left = oldAns.indexOf(ckboxText);
								if(left>0){
									newAns = oldAns.substring(0, left-1);
									newAns = newAns + oldAns.substring(left+ckboxText.length());
								}else if(ckboxText.equals(oldAns)){
									newAns = "";
								}else{
									newAns = oldAns.substring(ckboxText.length()+1);
								}
							}
							que.setAnswer(newAns);
						}
					});
				}
			}
		}else if("判断".equals(text) || Question.qtype.TrueFalse.name().equals(que.getType())){
			que.setType(Question.qtype.TrueFalse.name());
			JLabel typeLabel = new JLabel("判断题");
			typeLabel.setBounds(540, 5, 40, 20);
			panel.add(typeLabel);
			ButtonGroup bgrp = new ButtonGroup();
			JRadioButton radio_a = new JRadioButton();
			radio_a.setText("正确");
			radio_a.setBounds(10, 240, 100, 22);
			bgrp.add(radio_a);
			panel.add(radio_a);
			JRadioButton radio_b = new JRadioButton();
			radio_b.setText("错误");
			radio_b.setBounds(10, 264, 100, 22);
			bgrp.add(radio_b);
			panel.add(radio_b);
			
			// The two fixed options use their labels as ids and are stored at indexes 0 and 1 on
			// every build of this view.
			Item item_ok = new Item();
			item_ok.setId("正确");
			item_ok.setType(Item.type.Select.name());
			item_ok.setDescription("正确");
			que.addItem(0,item_ok);
			Item item_er = new Item();
			item_er.setId("错误");
			item_er.setType(Item.type.Select.name());
			item_er.setDescription("错误");
			que.addItem(1,item_er);
			
			if(paperType.equals("EXAM")){
				String answer = que.getAnswer();
				// Answers for this type are the option captions themselves, the same text used as
				// the two items' ids.
				if(answer!= null && answer.equals("正确")){
					radio_a.setSelected(true);
				}else if(answer!= null && answer.equals("错误")){
					radio_b.setSelected(true);
				}
				radio_a.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent evt) {
						JRadioButton radio = (JRadioButton)evt.getSource();
						if(radio.isSelected()){
							que.setAnswer("正确");
						}
					}
				});
				radio_b.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent evt) {
						JRadioButton radio = (JRadioButton)evt.getSource();
						if(radio.isSelected()){
							que.setAnswer("错误");
						}
					}
				});
			}
		}else if("匹配".equals(text) || Question.qtype.Matching.name().equals(que.getType())){
			que.setType(Question.qtype.Matching.name());
			JLabel typeLabel = new JLabel("匹配题");
			typeLabel.setBounds(540, 5, 40, 20);
			panel.add(typeLabel);
			// Sources A to D in the left column feed fields item_0 to item_3.
			for(int i=0;i<4;i++){
				JLabel label_a = new JLabel();
				label_a.setText(left_mks[i]);
				int y = 240+24*i;
				label_a.setBounds(10, y, 20, 22);
				panel.add(label_a);
				JTextField textField_a = UIHelper.newTextField("输入匹配源", "item_" + i, QuesPage.this, que.getItemDescription(i));
				textField_a.setBounds(30, y, 150, 22);
				panel.add(textField_a);
			}
			
			// DrawPanel sits between the two columns and gets this page as its answer listener
			// along with the stored answer. A que_answer value reaching propertyChange becomes the
			// question's answer.
			DrawPanel draw = new DrawPanel();
			draw.addAnswerListener(this);
			draw.setAnswer(que.getAnswer());
			// Height 94 covers the four rows exactly: the last row starts at 240+24*3=312 and is
			// 22 high, ending at 334.
			draw.setBounds(180, 240, 200, 94);
			panel.add(draw);
			
			for(int i=0;i<4;i++){
				JLabel label_a = new JLabel();
				label_a.setText(right_mks[i]);
				int y = 240+24*i;
				label_a.setBounds(380, y, 20, 22);
				panel.add(label_a);
				// Targets 1 to 4 use field names item_4 to item_7, so propertyChange can tell them
				// from the sources by index.
				JTextField textField_a = UIHelper.newTextField("输入目标项", "item_" + (i+4), QuesPage.this, que.getItemDescription(i+4));
				textField_a.setBounds(400, y, 150, 22);
				panel.add(textField_a);
			}
		}else{
			que.setType(Question.qtype.Other.name());
			JLabel typeLabel = new JLabel("简述题");
			typeLabel.setBounds(540, 5, 40, 20);
			panel.add(typeLabel);
		}
		
		// The repaint shows components added while the panel may already be on screen, as after a
		// type button click.
		panel.repaint();
		
	}

	@Override
	public JPanel getAttrs() {
		// The empty check makes the build happen once. For a non-EXAM paper nothing is added, so
		// each call repeats only the layout and background setup and returns an empty panel.
		if(attrs.getComponentCount() == 0){
			attrs.setLayout(null);
			attrs.setBackground(Color.white);
			if("EXAM".equals(paperType)){
				// The score is shown as String.valueOf(getScore()) and parsed back with
				// Float.valueOf in propertyChange.
				JTextField scoreField = UIHelper.newTextField("输入试题分值", "que_score", this, String.valueOf(que.getScore()));
				UIHelper.fillComponent(attrs, scoreField, 200, "试题分值:",1);
				JTextField analyseField = UIHelper.newTextField("输入试题解析", "que_analyse", this, que.getAnalyse());
				UIHelper.fillComponent(attrs, analyseField, 500, "试题解析:",2);
				String[] hards = new String[]{"很容易","容易","一般","困难","很困难"};
				JPanel hardPanel = UIHelper.newSelect("que_hard", this, "选择试题难度", "试题难度", hards, que.getHard());
				UIHelper.fillComponent(attrs, hardPanel, 300, "试题难度:",3);
				JTextField tagsField = UIHelper.newTextField("输入试题知识点, 多个知识点之间使用逗号分隔.", "que_tags", this, que.getTags());
				UIHelper.fillComponent(attrs, tagsField, 500, "试题知识点:",4);
			}
		}
		return attrs;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String propertyName = evt.getPropertyName();
		String val = (String)evt.getNewValue();
		// Every value, whatever its property, has its double quotes turned into single quotes
		// before it is stored.
		val = val.replaceAll("\"", "'");
		if("que_body".equals(propertyName)){
			que.setBody(val);
		}else if(propertyName.startsWith("image")){
			// image1 fills slot 0, and any other name starting with image fills slot 1.
			if("image1".equals(propertyName)){
				que.addImages(0, val);
			}else{
				que.addImages(1, val);
			}
		}else if(propertyName.startsWith("item")){
			// The part after the underscore is the item index, e.g. item_5 gives 5. For Matching,
			// indexes 0 to 3 become Sources A to D, and 5 becomes a Target with id right_mks[1],
			// which is 2.
			String[] parts = propertyName.split("_");
			Item item = new Item();
			int index = 0;
			if("Selection".equals(que.getType())){
				index = Integer.valueOf(parts[1]);
				item.setId(left_mks[index]);
				item.setType(Item.type.Select.name());
				item.setDescription(val);
			}else if("Choice".equals(que.getType())){
				index = Integer.valueOf(parts[1]);
				item.setId(left_mks[index]);
				item.setType(Item.type.Choice.name());
				item.setDescription(val);
			}else if("Matching".equals(que.getType())){
				index = Integer.valueOf(parts[1]);
				if(index<4){
					item.setId(left_mks[index]);
					item.setType(Item.type.Source.name());
				}else{
					item.setId(right_mks[index-4]);
					item.setType(Item.type.Target.name());
				}
				item.setDescription(val);
			}
			// The item is passed with the same index its field was built from, replacing whatever
			// the question held for it.
			que.addItem(index,item );
		}else if("que_answer".equals(propertyName)){
			que.setAnswer(val);
		}else if("que_score".equals(propertyName)){
			// A score that Float.valueOf cannot parse, or an emptied field (the user retyping it),
			// keeps the last score.
			if(!"".equals(val)){
				try{
					que.setScore(Float.valueOf(val));
				}catch(NumberFormatException e){
				}
			}
		}else if("que_analyse".equals(propertyName)){
			que.setAnalyse(val);
		}else if("que_hard".equals(propertyName)){
			que.setHard(val);
		}else if("que_tags".equals(propertyName)){
			que.setTags(val);
		}
	}
	
	/**
	 * Splits a comma-separated answer, sorts the marks as strings and rejoins them with commas, so
	 * C,A,B becomes A,B,C. The input must be non-null, and an empty string comes back empty.
	 */
	static String sortChoice(String old){
		String[] marks = old.split(",");
		Arrays.sort(marks);
		StringBuffer sb = new StringBuffer(marks[0]);
		for(int i=1;i<marks.length;i++){
			sb.append(',').append(marks[i]);
		}
		return sb.toString();
	}
}
