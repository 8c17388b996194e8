/*
 * Gives a paper item's id, label, main panel and attribute panel.
 */
package com.dortaro.educloud.tools.paper;

import javax.swing.JLabel;
import javax.swing.JPanel;

public interface ItemPage{
	public String getId();
	public JLabel getLabel();
	public JPanel getPanel();
	public JPanel getAttrs();
}
