/*
 * Builds Swing input widgets and places them on a panel by row. Each widget reports a user change
 * to the given PropertyChangeListener as a PropertyChangeEvent under the given property name, with
 * no old value. The text field and the text area show a grey tip until they are focused, and they
 * report the full current text on each real edit. The image label loads a saved picture and, on
 * double click, saves a chosen file into the works folder and reports its file name. The select
 * panel reports a value picked from a dialog, and fillComponent puts a label and a component at
 * fixed pixel positions.
 */
package com.dortaro.educloud.tools.paper;

import com.dortaro.educloud.tools.core.LoggerDialog;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

public final class UIHelper {
	
	/**
	 * With a defaultValue the field starts black with no border; without one it shows tip in grey
	 * with a grey line border. setText runs before the listeners are added, so the starting text
	 * is never reported. Text equal to tip is never reported, even when the user types it.
	 */
	public static final JTextField newTextField(String tip, String property_name,PropertyChangeListener listener,String defaultValue){
		final JTextField textField = new JTextField();
		if(defaultValue!=null){
			textField.setText(defaultValue);
			textField.setForeground(Color.black);
			textField.setBorder(BorderFactory.createEmptyBorder());
		}else{
			textField.setText(tip);
			textField.setForeground(Color.lightGray);
			textField.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		}
		
		// insertUpdate and changedUpdate read the whole document and send it as the new value, so
		// typing "ab" gives the listener "a" and then "ab".
		textField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
	        	try {
	        		Document doc = e.getDocument();
	        		String text = doc.getText(0, doc.getLength());
	        		if(!text.equals(tip)){
	        			PropertyChangeEvent evt = new PropertyChangeEvent(doc, property_name, null, text);
	            		listener.propertyChange(evt);
	        		}
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}
	        }
	        public void removeUpdate(DocumentEvent e) {
	        	// Clearing the grey tip on focus is not an edit; any other deletion is.
	        	if(!Color.lightGray.equals(textField.getForeground())){
	        		// A user deleting the last character has a black foreground here, so the empty
	        		// string is reported.
	        		changedUpdate(e);
	        	}
	        }
	        public void changedUpdate(DocumentEvent e) {
	        	try {
	        		Document doc = e.getDocument();
					String text = doc.getText(0, doc.getLength());
					if(!text.equals(tip)){
						PropertyChangeEvent evt = new PropertyChangeEvent(doc, property_name, null, text);
		        		listener.propertyChange(evt);
					}
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}
	        }
	    });
		
		textField.addFocusListener(new FocusAdapter() {
			// The order matters: setText("") fires removeUpdate while the tip is still grey, so
			// that clearing is skipped, and only afterwards is the text turned black.
			public void focusGained(FocusEvent e) {
                JTextField jf = (JTextField) e.getComponent();
                jf.setBorder(BorderFactory.createLineBorder(Color.black));
                if(jf.getText()!=null && tip.equals(jf.getText())){
                	jf.setText("");
                	jf.setForeground(Color.black);
                }
            }
			public void focusLost(FocusEvent e) {
                JTextField jf = (JTextField) e.getComponent();
                if(jf.getText()!=null && "".equals(jf.getText())){
                	// setText(tip) fires insertUpdate, but the check against tip keeps it from
                	// reaching the listener.
                	jf.setText(tip);
                	jf.setForeground(Color.lightGray);
                	jf.setBorder(BorderFactory.createLineBorder(Color.lightGray));
                }else{
                	// Any other text, whitespace included, stays black with no border.
                	jf.setBorder(BorderFactory.createEmptyBorder());
                	jf.setForeground(Color.black);
                }
            }
        });
		return textField;
	}
	
	/**
	 * Shows tip inside an etched box of the given size. When paperId is set and
	 * works/<paperId>/<imageName> exists relative to the working directory, that image is scaled
	 * to labelWidth by labelHeight and replaces the tip. A load failure is logged and the label
	 * keeps its tip.
	 */
	public static final JLabel newImageLabel(String tip, final JPanel parent, 
			String property_name, final PropertyChangeListener listener, 
			String imageName, final String paperId, int labelWidth, int labelHeight) {
		JLabel imageLabel = new JLabel(tip);
		imageLabel.setSize(labelWidth, labelHeight);
		imageLabel.setForeground(Color.lightGray);
		imageLabel.setHorizontalAlignment(JLabel.CENTER);
		imageLabel.setBorder(BorderFactory.createEtchedBorder());
		if(paperId!=null){
			File imgFile = new File("works/"+paperId+"/"+imageName);
			if(imgFile.exists()){
				try{
					// ImageIO.read returns null for a file it cannot decode, so getScaledInstance
					// then throws and the catch below logs it.
					BufferedImage biImg = ImageIO.read(imgFile);
					Image image = biImg.getScaledInstance(labelWidth, labelHeight, Image.SCALE_DEFAULT);
					ImageIcon icon = new ImageIcon(image);
					imageLabel.setIcon(icon);
					imageLabel.setText("");
					imageLabel.validate();
					imageLabel.setBorder(BorderFactory.createEmptyBorder());
				}catch(Exception e){
					LoggerDialog.logger(e, "Open Image Error.");
				}
			}
		}
		
		imageLabel.addMouseListener(new MouseAdapter() {
			 public void mouseClicked(MouseEvent e) {
				JLabel jf = (JLabel) e.getSource();
				// Only a double click opens the chooser; single clicks do nothing.
				if (e.getClickCount() == 2) {
					JFileChooser chooser = new JFileChooser();
					FileNameExtensionFilter filter = new FileNameExtensionFilter("JPG Images", "jpg");
					chooser.setFileFilter(filter);
					// This is computed inside the handler, so with a null imageName each pick gets
					// a new random name and writes a separate file.
					String name = (imageName==null)?( UUID.randomUUID().toString() + ".jpg" ) : imageName;
					int returnVal = chooser.showOpenDialog(parent);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						try{
							File file = chooser.getSelectedFile();
							File dir = new File("works/" + paperId);
							BufferedImage bi = ImageIO.read(file);
							// When works/<paperId> does not exist, the picture goes to works/temp
							// instead; a null paperId makes the path works/null.
							if (!dir.exists()) {
								ImageIO.write(bi, "jpg", new File("works/temp/" + name));
							} else {
								ImageIO.write(bi, "jpg", new File("works/" + paperId + "/" + name));
							}
							// The image is scaled to the label's current size, which can differ
							// from the size given at creation if a layout has resized it.
							Image image = bi.getScaledInstance(jf.getWidth(), jf.getHeight(), Image.SCALE_DEFAULT);
							ImageIcon icon = new ImageIcon(image);
							jf.setIcon(icon);
							jf.setText("");
							jf.validate();
						}catch(Exception e1){
							// An image that was not read or saved is not reported as the picture.
							LoggerDialog.logger(e1,"Open Selected Image Error.");
							return;
						}
						// Only the file name is reported, not the folder it was written to.
						PropertyChangeEvent evt = new PropertyChangeEvent(jf, property_name,  null, name);
						listener.propertyChange(evt);
					}
				}
			}
		});
		return imageLabel;
	}

	/**
	 * Follows the same tip and reporting rules as newTextField, applied to a wrapping JTextArea.
	 * The caller gets the scroll pane, so the area itself is reachable only through its viewport.
	 */
	public static final JScrollPane newTextArea(String tip, String property_name,
			final PropertyChangeListener listener, String defaultValue){
		JScrollPane scroll = new JScrollPane();
		scroll.setBorder(BorderFactory.createEmptyBorder());
		scroll.setAutoscrolls(true);
		final JTextArea textArea = new JTextArea();
		if(defaultValue!=null){
			textArea.setText(defaultValue);
			textArea.setForeground(Color.black);
			textArea.setBorder(BorderFactory.createEmptyBorder());
		}else{
			textArea.setText(tip);
			textArea.setForeground(Color.lightGray);
			textArea.setBorder(BorderFactory.createLineBorder(Color.lightGray));
		}
		textArea.setLineWrap(true);
		textArea.setAutoscrolls(true);
		textArea.setBackground(Color.white);
		// As in newTextField, tip text is never reported, and a grey foreground suppresses the
		// removal that clears the tip on focus.
		textArea.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
	        	try {
	        		Document doc = e.getDocument();
	        		String text = doc.getText(0, doc.getLength());
	        		if(!text.equals(tip)){
	        			PropertyChangeEvent evt = new PropertyChangeEvent(doc, property_name, null, text);
	            		listener.propertyChange(evt);
	        		}
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}
	        }
	        public void removeUpdate(DocumentEvent e) {
	        	if(!Color.lightGray.equals(textArea.getForeground())){
	        		changedUpdate(e);
	        	}
	        }
	        public void changedUpdate(DocumentEvent e) {
	        	try {
	        		Document doc = e.getDocument();
					String text = doc.getText(0, doc.getLength());
					if(!text.equals(tip)){
						PropertyChangeEvent evt = new PropertyChangeEvent(doc, property_name, null, text);
		        		listener.propertyChange(evt);
					}
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}
	        }
	    });
		
		textArea.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
                JTextArea jf = (JTextArea) e.getComponent();
                jf.setBorder(BorderFactory.createLineBorder(Color.black));
                if(jf.getText()!=null && tip.equals(jf.getText())){
                	jf.setText("");
                	jf.setForeground(Color.black);
                }
            }
			public void focusLost(FocusEvent e) {
                JTextArea jf = (JTextArea) e.getComponent();
                if(jf.getText()!=null && "".equals(jf.getText())){
                	jf.setText(tip);
                	jf.setForeground(Color.lightGray);
                	jf.setBorder(BorderFactory.createLineBorder(Color.lightGray));
                }else{
                	jf.setBorder(BorderFactory.createEmptyBorder());
                	jf.setForeground(Color.black);
                }
            }
        });
		scroll.setViewportView(textArea);
		return scroll;
	}
	
	/**
	 * Puts a label showing defaultValue and a "..." button on a null-layout panel. The fixed
	 * bounds need a panel at least 165 by 22 pixels. The chosen value replaces the label text and
	 * is reported with the label as source.
	 */
	public static JPanel newSelect(final String property_name,final PropertyChangeListener listener,final String message, 
			final String title, final Object[] selectionValues, final String defaultValue) {
		JPanel panel = new JPanel();
		panel.setLayout(null);
		panel.setBackground(Color.white);
		final JLabel label = new JLabel(defaultValue);
		label.setBounds(0, 0, 140, 22);
		JButton btn = new JButton("...");
		btn.setBounds(145, 0, 20, 22);
		panel.add(label); panel.add(btn);
		btn.addMouseListener(new MouseAdapter() {
			// The dialog always preselects defaultValue, not the value chosen last.
			public void mouseClicked(MouseEvent e){
				// Cancelling returns null, which leaves the label and the value as they were. The
				// cast below requires selectionValues to hold Strings.
				Object selVal = JOptionPane.showInputDialog(label, message,
	                       title, JOptionPane.INFORMATION_MESSAGE,
	                       null, selectionValues, defaultValue);
				if(selVal == null){
					return;
				}
				label.setText((String)selVal);
				PropertyChangeEvent evt = new PropertyChangeEvent(label, property_name, null, selVal);
        		listener.propertyChange(evt);
			}
		});
		
		return panel;
	}
	
	private static int left_x = 10;//第一个菜单相对于它的容器左边界的x轴距离
	private static int top_y = 10;//第一个菜单相对于它的容器上边界的y轴距离
	private static int row_height = 22; //设置菜单组件的高度
	private static int row_space = 5; //菜单组件之间的间距
	private static int col_space = 5; //label和comp的x轴间距
	/**
	 * Width given to each row label; components therefore start at x = left_x + label_width +
	 * col_space = 95.
	 */
	private static int label_width = 80;
	
	/**
	 * Places comp in the 1-based row row_in_container at y = 10 + 27 * (row - 1), so row 1 sits at
	 * y 10 and row 3 at y 64. The optional label spans x 10 to 90 and comp starts at x 95 with
	 * comp_width; a null comp_label leaves that space empty. setBounds holds only in a container
	 * with a null layout.
	 */
	public static void fillComponent(final JPanel container, final JComponent comp, 
			final int comp_width, final String comp_label, final int row_in_container) {
		int yy = top_y + (row_height + row_space) * (row_in_container - 1);
		if(null != comp_label) {
			JLabel jlabel = new JLabel(comp_label);
			jlabel.setBounds(left_x, yy, label_width, row_height);
			container.add(jlabel);
		}
		comp.setBounds(left_x + label_width + col_space, yy, comp_width, row_height);
		container.add(comp);
	}
}
