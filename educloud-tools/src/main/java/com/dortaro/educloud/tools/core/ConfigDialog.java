/*
 * Shows a modal settings dialog filled from a config map and, on OK, writes the account, password
 * and keyboard-recording settings back through DataStorage. The constructor builds and shows the
 * dialog. Because the dialog is modal, the constructor returns only after OK, Cancel or the close
 * box disposes it. Keys appear as labels in two combo boxes but are stored as numeric code
 * strings; cvtCode2UI and cvtUI2Code translate between the two using keyLabels and keyCodes, which
 * pair by index. The checkbox turns both combo boxes on or off.
 */
package com.dortaro.educloud.tools.core;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class ConfigDialog {
	
	//组建
	private JCheckBox kbCheckBox;
	private JPasswordField passwdField;
	private JComboBox startKeyComboBox;
	private JComboBox stopKeyComboBox;
	/**
	 * These labels sit beside each combo box and show the stored code of the chosen key;
	 * cvtCode2UI and cvtUI2Code fill them, not the user.
	 */
	private JLabel stopKeyField;
	private JLabel startKeyField;
	private JTextField userField;
	
	//数据映射
	private String keyLabels[]={"[F1]","[F2]","[F3]","[F4]","[F5]","[F6]","[F7]","[F8]","[F9]","[F10]","[F11]","[F12]","[ESC]"};
	/**
	 * Same length and order as keyLabels: the code at index i belongs to the label at index i, so
	 * "116" at index 4 pairs with "[F5]". A new key must go into both arrays at the same position.
	 */
	private String keyCodes[]= {"112","113","114","115","116","117","118","119","120","121","122","123","27"};
	
	/**
	 * The shared instance; saves through it reach the database only after DataStorage.open has
	 * run.
	 */
	private DataStorage storage=DataStorage.getInstance();
	private JDialog dialog;
	/**
	 * Read only in initComponents to fill the widgets; OK writes to storage and leaves this map
	 * unchanged.
	 */
	private Map<String,String> configs;
	
	public ConfigDialog(JFrame frame,Map<String,String> configs) {
		this.configs=configs;
		
		dialog=new JDialog(frame,true);
		dialog.setSize(300, 260);
		
		Dimension dimension=Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the 300 by 260 dialog by subtracting half its size, so on a 1920 by 1080 screen
		// it lands at 810, 410.
		dialog.setLocation(dimension.width/2-150, dimension.height/2-130);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		initComponents();
		// Blocks here until the modal dialog is disposed, which is why initComponents must run
		// first.
		dialog.setVisible(true);
	}

	private void initComponents() {
		JPanel rootPanel=(JPanel)dialog.getContentPane();
		
		JLabel userLabel=new JLabel();
		userField=new JTextField();
		JLabel passwdLabel=new JLabel();
		kbCheckBox=new JCheckBox();
		JLabel startKeyLabel=new JLabel();
		startKeyComboBox=new JComboBox();
		startKeyField=new JLabel();
		JLabel stopKeyLabel= new JLabel();
		stopKeyComboBox=new JComboBox();
		stopKeyField=new JLabel();
		
		JButton okBtn= new JButton();
		JButton cancelBtn=new JButton();
		
		JLabel append1Label=new JLabel();
		JLabel append2Label=new JLabel();
		passwdField=new JPasswordField();

		userLabel.setText("帐户");
		passwdLabel.setText("密码");
		
		kbCheckBox.setText("使用键盘监听进行课程录制 ( 需要重启)");
		// Keeps both key combo boxes enabled only while keyboard recording is ticked.
		kbCheckBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if(kbCheckBox.isSelected()) {
					startKeyComboBox.setEnabled(true);
					stopKeyComboBox.setEnabled(true);
				}else {
					startKeyComboBox.setEnabled(false);
					stopKeyComboBox.setEnabled(false);
				}
			}
		});

		startKeyLabel.setText("启动Key");
		startKeyComboBox.setModel(new DefaultComboBoxModel<>(keyLabels));

		stopKeyLabel.setText("停止Key");
		stopKeyComboBox.setModel(new DefaultComboBoxModel<>(keyLabels));
		
		userField.setText(configs.get("user"));
		passwdField.setText(configs.get("passwd"));
		// Only the exact string "true" ticks the box; a missing key or any other value leaves it
		// unticked.
		kbCheckBox.setSelected("true".equals(configs.get("course_record_keyboard_enable")));
		String startKey=configs.get("course_record_start_key");
		String stopKey=configs.get("course_record_stop_key");
		// A stored code that is not in keyCodes leaves the combo on its first item, [F1], and
		// leaves the code label blank.
		cvtCode2UI(startKey,startKeyComboBox,startKeyField);
		cvtCode2UI(stopKey,stopKeyComboBox,stopKeyField);
		
		// setSelected above fires no action event, so the listener has not run; this sets the
		// initial enabled state to match the loaded value.
		if(kbCheckBox.isSelected()) {
			startKeyComboBox.setEnabled(true);
			stopKeyComboBox.setEnabled(true);
		}else {
			startKeyComboBox.setEnabled(false);
			stopKeyComboBox.setEnabled(false);
		}
		
		okBtn.setText("确定");
		okBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				okBtnActionPerformed(evt);
			}
		});

		cancelBtn.setText("取消");
		cancelBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Closes without saving anything.
				dialog.dispose();
			}
		});

		// Both append labels stay empty and only hold a column between the combo boxes and the
		// code labels.
		append1Label.setText("");

		append2Label.setText("");
		

		GroupLayout layout = new GroupLayout(rootPanel);
		rootPanel.setLayout(layout);
		// Lays out a user and password row, then the checkbox, then two key rows. Each key row has
		// a label, a combo box (the start one fixed at 80 pixels wide), a spacer and a 117-pixel
		// code label. Cancel and OK are pushed to the right.
		layout.setHorizontalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
						.addGap(0, 0, Short.MAX_VALUE)
						.addComponent(cancelBtn)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(okBtn))
					.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(kbCheckBox)
							.addGroup(layout.createSequentialGroup()
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
									.addComponent(startKeyLabel)
									.addComponent(stopKeyLabel))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
									.addComponent(stopKeyComboBox, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
									.addComponent(startKeyComboBox, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
									.addComponent(append2Label)
									.addComponent(append1Label))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
									.addComponent(stopKeyField, GroupLayout.PREFERRED_SIZE, 117, GroupLayout.PREFERRED_SIZE)
									.addComponent(startKeyField, GroupLayout.PREFERRED_SIZE, 117, GroupLayout.PREFERRED_SIZE))))
						.addGap(0, 19, Short.MAX_VALUE))
					.addGroup(layout.createSequentialGroup()
						.addComponent(userLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(userField, GroupLayout.PREFERRED_SIZE, 139, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(passwdLabel)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(passwdField)))
				.addContainerGap())
		);
		// Stacks the same rows top to bottom, aligning each row on the text baseline.
		layout.setVerticalGroup(
			layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(userLabel)
					.addComponent(userField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(passwdLabel)
					.addComponent(passwdField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(kbCheckBox)
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(startKeyLabel)
					.addComponent(startKeyComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(startKeyField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(append1Label))
				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(stopKeyLabel)
					.addComponent(stopKeyComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(stopKeyField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(append2Label))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(okBtn)
					.addComponent(cancelBtn))
				.addContainerGap(22, Short.MAX_VALUE))
		);
	}
	
	/**
	 * saveConfig skips blank values, so clearing the user or password field keeps the stored value
	 * rather than erasing it; the key codes are never blank.
	 */
	private void okBtnActionPerformed(ActionEvent evt) {
		storage.saveConfig("user", userField.getText());
		storage.saveConfig("passwd", passwdField.getText());
		storage.saveConfig("course_record_keyboard_enable", kbCheckBox.isSelected()?"true":"false");
		storage.saveConfig("course_record_start_key", cvtUI2Code(startKeyComboBox,startKeyField));
		storage.saveConfig("course_record_stop_key", cvtUI2Code(stopKeyComboBox,stopKeyField));
		dialog.dispose();
	}
	
	
	private void cvtCode2UI(String code,JComboBox comboBox,JLabel appendField) {
		for(int i=0;i<keyCodes.length;i++) {
			// The loop does not stop at the first match; keyCodes has no duplicates, so at most
			// one index matches.
			if(code.equals(keyCodes[i])) {
				comboBox.setSelectedItem(keyLabels[i]);
				appendField.setText(code);
			}
		}
	}
	
	private String cvtUI2Code(JComboBox comboBox,JLabel appendField) {
		String sel=(String)comboBox.getSelectedItem();
		// Used when the selected label is not in keyLabels; it is the same code as [ESC].
		String code="27";
		for(int i=0;i<keyCodes.length;i++) {
			// For "[F5]" this matches index 4 and returns "116", refreshing the code label along
			// the way; reselecting the same item leaves the combo as it was.
			if(sel.equals(keyLabels[i])) {
				comboBox.setSelectedItem(keyLabels[i]);
				code=keyCodes[i];
				appendField.setText(code);
			}
		}
		return code;
	}

}
