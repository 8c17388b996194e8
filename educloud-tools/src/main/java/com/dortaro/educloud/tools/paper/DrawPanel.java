/*
 * Lets a user match four left ends, A to D, with four right ends, 1 to 4, by clicking one end in
 * each column, and draws each pair as a red line between the columns. Pairs live in map as left
 * name to right name, so a left end holds at most one pair, and doLine drops any pair an end
 * already has before making the new one. Once four pairs exist the listener gets a "que_answer"
 * property change whose new value is the getAnswer text. setAnswer loads such text back so the
 * next paint draws it.
 */
package com.dortaro.educloud.tools.paper;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * 画线面板
 */
public class DrawPanel extends JLabel {
	private static final long serialVersionUID = 91911L;

	/**
	 * Left name to right name, such as "A" to "3"; both columns are looked up through it.
	 */
	private Map map = new HashMap();

	private boolean repaintAnswer = false;
	
	/**
	 * Both arrays must stay in ascending order, because ends are found in them with
	 * Arrays.binarySearch.
	 */
	private String[] left_names = { "A", "B", "C", "D" };
	private String[] right_names = { "1", "2", "3", "4" };


	/**
	 * x of the left and right column of ends; lines run between their centres, x0 + 8 = 10 and x1
	 * + 8 = 190.
	 */
	private int x0 = 2;
	private int x1 = 182;
	private int[] ys = new int[4];

	private PropertyChangeListener listener;
	
	/**
	 * The ends picked so far for the next pair; both are cleared once a pair is made.
	 */
	private JLabel firstLabel = null;
	private JLabel secondLabel = null;

	
	public void addAnswerListener(PropertyChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void paintComponent(Graphics g) {
		this.setBackground(Color.white);

		// The eight ends are made on the first paint only; later paints just draw the lines.
		if (this.getComponentCount() == 0) {
			for (int i = 0; i < left_names.length; i++) {
				final JLabel label_a = new JLabel();
				label_a.setName(String.valueOf(i));
				label_a.setBackground(Color.lightGray);
				label_a.setBorder(BorderFactory.createEtchedBorder());
				// Rows sit 24 px apart at 3, 27, 51 and 75, and ends are 16 px square, so their
				// centres are at 11, 35, 59 and 83.
				this.ys[i] = 3 + 24 * i;
				label_a.setBounds(this.x0, ys[i], 16, 16);
				this.add(label_a);
				label_a.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						JLabel label = (JLabel) e.getSource();
						doLine(label);
					}
				});
			}

			for (int i = 0; i < right_names.length; i++) {
				JLabel label_1 = new JLabel();
				// The name is the row index, which doLine turns back into a name from left_names
				// or right_names.
				label_1.setName(String.valueOf(i));
				label_1.setBackground(Color.lightGray);
				label_1.setBorder(BorderFactory.createEtchedBorder());
				label_1.setBounds(this.x1, ys[i], 16, 16);
				this.add(label_1);
				label_1.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						JLabel label = (JLabel) e.getSource();
						doLine(label);
					}
				});
			}
		}

		if (map != null && !map.isEmpty()) {
			drawLine(g);
			repaintAnswer = false;
		}
	}

	/**
	 * An unpaired name prints as "null", e.g. "A-2,B-1,C-null,D-4".
	 */
	public String getAnswer() {
		StringBuffer sb = new StringBuffer();
		sb.append("A-").append((String)map.get("A")).append(",");
		sb.append("B-").append((String)map.get("B")).append(",");
		sb.append("C-").append((String)map.get("C")).append(",");
		sb.append("D-").append((String)map.get("D"));
		return sb.toString();
	}
	
	/**
	 * Parses the getAnswer format; null, empty and "null" strings leave the map unchanged, and an
	 * unpaired name such as "A-null" stays unpaired.
	 */
	public void setAnswer(String answer) {
		if(answer != null && !"".equals(answer) && !"null".equals(answer)) {
			String[] ans = answer.split(",");
			for(String s : ans) {
				String[] kv = s.split("-");
				if(!"null".equals(kv[1])) {
					map.put(kv[0], kv[1]);
				}
			}
		}
		repaintAnswer = true;
	}
	
	private void drawLine(Graphics g) {
		Iterator keys = map.keySet().iterator();
		while(keys.hasNext()) {
			String key = (String)keys.next();
			String val = (String)map.get(key);
			// Both searches rely on the sorted name arrays; the line joins the centre of the left
			// end to the centre of the right one.
			int left = Arrays.binarySearch(left_names, key);
			int right = Arrays.binarySearch(right_names, val);
			Graphics2D g2d = (Graphics2D)g;
			g2d.setColor(Color.red);
			g2d.drawLine(x0 + 8, ys[left] + 8, x1 + 8, ys[right] + 8);
		}
	}
	
	
	
	/**
	 * Called from doLine only when the fourth pair is made.
	 */
	private void dispatch() {
		PropertyChangeEvent evt = new PropertyChangeEvent(this, "que_answer", null, getAnswer());
		listener.propertyChange(evt);
	}

	private void doLine(JLabel label) {
		
		
		Color bgcolor = label.getBackground();
		int x = label.getX();
		
		// Blue marks a picked end; clicking a blue end again drops the pick in the else branch.
		if (bgcolor != Color.blue) {
			
			// A click in the column of the pending end moves that end here.
			if(firstLabel != null && firstLabel.getX() == x) {
				firstLabel.setBackground(Color.lightGray);
				firstLabel = null;
			} else if(secondLabel != null && secondLabel.getX() == x) {
				secondLabel.setBackground(Color.lightGray);
				secondLabel = null;
			}
			
			int cur = Integer.valueOf(label.getName());
			String oldkey = null;
			String oldval = null;
			
			// A right end is a value, so the loop looks for the pair that ends on it; a left end
			// is a key.
			if(label.getX() != x0) {
				oldval = right_names[cur];
				Iterator itkeys = map.keySet().iterator();
				while(itkeys.hasNext()) {
					String k = (String)itkeys.next();
					String v = (String)map.get(k);
					if(v.equals(oldval)) {
						oldkey = k;
						break;
					}
				}
			} else {
				oldkey = left_names[cur];
				if(map.containsKey(oldkey)) {
					oldval = (String)map.get(oldkey);
				}
			}
			
			// The old line is drawn over in white, the background, before the pair is dropped;
			// e.g. with A paired to 2, clicking right end 2 erases the A–2 line and removes A.
			if(oldkey != null && oldval != null) {
				Graphics2D g2d = (Graphics2D)getGraphics();
				g2d.setColor(Color.white);
				g2d.drawLine(x0 + 8, ys[Arrays.binarySearch(left_names, oldkey)] + 8, x1 + 8, ys[Arrays.binarySearch(right_names, oldval)] + 8);
				map.remove(oldkey);
			}
			
			label.setBackground(Color.blue);
			
			if (firstLabel == null) {
				firstLabel = label;
			} else {
				secondLabel = label;
			}

			if (firstLabel != null && secondLabel != null) {
				int left = Integer.valueOf(firstLabel.getName());
				int right = Integer.valueOf(secondLabel.getName());

				String key = null;
				String val = null;
				// Whichever label lies further left gives the key; e.g. picking right end 3 (index
				// 2) and then left end B (index 1) gives key left_names[1] = "B" and val
				// right_names[2] = "3".
				if (firstLabel.getX() < secondLabel.getX()) {
					key = left_names[left];
					val = right_names[right];
				} else {
					key = left_names[right];
					val = right_names[left];
				}
				
				map.put(key, val);
				// Only a full set of four pairs reaches the listener.
				if(map.size() == 4) {
					dispatch();
				}

				//Graphics 重绘
				Graphics2D g2d = (Graphics2D)this.getGraphics();
				g2d.setColor(Color.red);
				// Each y comes from that label's own index, so the line fits either click order.
				g2d.drawLine(firstLabel.getX() + 8, ys[left] + 8, secondLabel.getX() + 8, ys[right] + 8);

				firstLabel.setBackground(Color.lightGray);
				secondLabel.setBackground(Color.lightGray);
				
				firstLabel = null;
				secondLabel = null;
			}
		} else {
			// Drops the pick and frees the pending slot in that column.
			label.setBackground(Color.lightGray);

			if(firstLabel != null && firstLabel.getX() == x) {
				firstLabel = null;
			} else if(secondLabel != null && secondLabel.getX() == x) {
				secondLabel = null;
			}
		}
	}

}
