/*
 * Drives a Swing paper editor. render builds one navigation label and one fixed-size content panel
 * per page: a title page first, then one page per question of the Paper. It keeps items, qids and
 * the children of naviPanel and questionPanel in step, all indexed the same way. Clicks map a
 * component's name back to a list index and call select, which highlights the label, scrolls the
 * page into view and shows its attribute panel. Toolbar and popup actions only ask the model to
 * add or remove questions; the model's onAdd and onRemove callbacks then update the views, so
 * setModel must run before render or any action.
 */
package com.dortaro.educloud.tools.paper;

import com.dortaro.educloud.tools.core.LoggerDialog;
import com.dortaro.educloud.tools.core.Resource;
import com.dortaro.educloud.tools.paper.model.ModelChangedEvent;
import com.dortaro.educloud.tools.paper.model.ModelChangedListener;
import com.dortaro.educloud.tools.paper.model.Paper;
import com.dortaro.educloud.tools.paper.model.Question;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.SwingConstants;

public class PaperRender implements ModelChangedListener {
	private Paper model = null;
	private Resource resource = null;

	/**
	 * Pages in display order; index 0 is the title page added by render, so question i of the
	 * model's list sits at index i + 1.
	 */
	private List<ItemPage> items = new ArrayList<ItemPage>();
	/**
	 * Page ids kept parallel to items, so findQuestionIndex can turn a component name into the
	 * same index used for items and for the panels' children.
	 */
	private List<String> qids = new ArrayList<String>();
	
	private JPanel naviPanel;
	private JPanel questionPanel;
	private JPanel attributePanel;
	private Dimension labelSize;
	private Dimension panelSize;
	/**
	 * Index into items of the highlighted page, or -1 when nothing is selected; the guards treat
	 * 0, the title page, as something that cannot be removed or have a page inserted before it.
	 */
	private int lastSelect = -1;
	
	private JPopupMenu popupMenu = new JPopupMenu("Popup");
	
	private JMenuItem binsertItem = new JMenuItem("插入上页");
	private JMenuItem ainsertItem = new JMenuItem("插入下页");
	private JMenuItem deleteItem = new JMenuItem("删除");
	
	private JToolBar toolBar = new JToolBar();
	
	private JButton bInsBtn = new JButton();
	private JButton aInsBtn = new JButton();
	private JButton rmBtn = new JButton();
	private JButton saveBtn = new JButton();
	
	public PaperRender( JPanel toolPanel, JPanel naviPanel, JPanel questionPanel, JPanel attributePanel, Resource res ){
		this.resource = res;
		this.naviPanel = naviPanel;
		this.questionPanel = questionPanel;
		this.attributePanel = attributePanel;
		// select relies on every content panel being exactly panelSize.height tall when it
		// computes scroll offsets.
		this.labelSize = new Dimension(80, 60);
		this.panelSize = new Dimension(600, 360);
		
		//设置弹出菜单和工具条
		binsertItem.setIcon( new ImageIcon(getClass().getResource("/com/dortaro/educloud/tools/images/ques_bins.png")) );
		binsertItem.addActionListener( new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				onPopupItemClicked( e );	
			} } );
		
		ainsertItem.setIcon( new ImageIcon(getClass().getResource("/com/dortaro/educloud/tools/images/ques_ains.png")) );
		ainsertItem.addActionListener( new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				onPopupItemClicked( e );	
			} } );
		
		deleteItem.setIcon( new ImageIcon(getClass().getResource("/com/dortaro/educloud/tools/images/ques_del.png")) );
		deleteItem.addActionListener( new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				onPopupItemClicked( e );	
			} } );
		
		popupMenu.add( binsertItem );
		popupMenu.add( ainsertItem );
		popupMenu.add( new JPopupMenu.Separator() );
		popupMenu.add( deleteItem );
		
		bInsBtn.setIcon( new ImageIcon(getClass().getResource("/com/dortaro/educloud/tools/images/ques_bins.png")) );
		bInsBtn.setToolTipText("在前面插入新的试题");
		bInsBtn.addMouseListener( new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e) {
				// Index 0 is the title page and -1 means no selection, so insert-before works only
				// from a question page.
				if( lastSelect > 0 ){
					insertQuestion( lastSelect );
				}
			} } );
		
		bInsBtn.setFocusable(false);
		
		aInsBtn.setIcon( new ImageIcon(getClass().getResource("/com/dortaro/educloud/tools/images/ques_ains.png")) );
		aInsBtn.setToolTipText("在后面插入新的试题");
		aInsBtn.addMouseListener( new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e) {
				// With nothing selected lastSelect + 1 is 0, and with the title page selected it
				// is 1, directly after the title.
				insertQuestion( lastSelect + 1 );
			} } );
		
		aInsBtn.setFocusable(false);
		
		rmBtn.setIcon( new ImageIcon(getClass().getResource("/com/dortaro/educloud/tools/images/ques_del.png")) );
		rmBtn.setToolTipText("删除试题");
		rmBtn.addMouseListener( new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e) {
				if( lastSelect > 0 ){
					removeQuestion( lastSelect );
				}
			} } );
		rmBtn.setFocusable(false);
		
		saveBtn.setIcon( new ImageIcon(getClass().getResource("/com/dortaro/educloud/tools/images/save.png")) );
		saveBtn.setToolTipText("保存试卷");
		saveBtn.setFocusable(false);
		saveBtn.addMouseListener( new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e) {
				DataOutputStream dos = null;
				try{
					File paperFile = null;
					// Without a resource the paper goes to a shared temp path, otherwise to a
					// folder named by the resource id; both paths are relative to the working
					// directory.
					if( resource == null ){
						paperFile = new File("works/temp/paper.json");
					} else {
						paperFile = new File("works/" + resource.getId() + "/paper.json");
					}
					
					// Any existing file is replaced; createNewFile throws if the parent directory
					// does not exist, and that exception lands in the catch below.
					if( paperFile.exists() ){
						paperFile.delete();
					}
					
					paperFile.createNewFile();

					dos = new DataOutputStream(new FileOutputStream(paperFile));
					
					// The model's string form is written as UTF-8 bytes; a null model raises here
					// and is reported the same way.
					String json = model.toString();
					dos.write( json.getBytes("utf-8") );
					dos.flush();
					
					dos.close();
				} catch ( Exception ioe ){
					LoggerDialog.logger( ioe, "试卷生成错误");
				} finally {
					// Runs on every path, so the stream is still closed when writing failed before
					// the close inside the try.
					if( dos != null ){
						try{
							dos.close();
						} catch ( Exception de ){
							de.printStackTrace();
						}
					}
				}
			} } );
		
		this.toolBar.add( saveBtn );
		this.toolBar.add( new JToolBar.Separator() );
		this.toolBar.add( bInsBtn );
		this.toolBar.add( aInsBtn );
		this.toolBar.add( rmBtn );
		
		toolPanel.add( toolBar, BorderLayout.CENTER );
	}
	
	public void setModel( Paper model ){
		this.model = model;
		this.model.addChangedListener( this );
	}
	
	public void render(){
		// The title page always comes first, so question pages start at index 1 in items, qids and
		// both panels.
		TitlePage titlePage = new TitlePage( this.model );
		items.add( titlePage );
		qids.add( titlePage.getId() );
		
		List<Question> questions = this.model.getQuestions();
		for( Question q : questions ){
			QuesPage quesPage = new QuesPage( q, model );
			items.add( quesPage );
			qids.add( quesPage.getId() );
		}
		
		// Labels and panels are added in list order, so each child index in naviPanel and
		// questionPanel matches its index in items.
		for( ItemPage page : items ){
			JLabel label = findLabel( page );
			naviPanel.add( label );
			JPanel panel = findPanel( page );
			questionPanel.add( panel );
		}
	}
	
	public void select( int index ){
		// The range check covers both -1 and an index left past the end by a removal.
		if( lastSelect > -1 && lastSelect < items.size() ){
			ItemPage lastPage = items.get( lastSelect );
			lastPage.getLabel().setBorder( BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder( Color.white, 5),
				BorderFactory.createLineBorder( Color.black )
			));
			lastSelect = -1;
		}
		
		ItemPage page = items.get( index );
		page.getLabel().setBorder( BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder( Color.white, 5),
			BorderFactory.createLineBorder( Color.orange )
		));
		
		String id = page.getLabel().getName();
		int inx = findQuestionIndex( id );
		// Assumes questionPanel sits directly inside a scroll viewport; otherwise this cast fails.
		JViewport scroll = (JViewport)questionPanel.getParent();
		Rectangle cRect = scroll.getViewRect();
		// Assumes equal stacked panels: page 2 starts at 2 * 360 = 720, and subtracting a current
		// view y of 360 gives 360, the offset from the visible area.
		int tY = inx * panelSize.height;
		Rectangle aRect = new Rectangle( cRect.x, tY - cRect.y, panelSize.width, panelSize.height );
		scroll.scrollRectToVisible( aRect );
		
		// Replaces whatever attribute editor was shown; a page whose getAttrs returns null leaves
		// the panel empty.
		attributePanel.removeAll();
		JPanel attributes = page.getAttrs();
		if( attributes != null ){
			attributePanel.add( attributes, BorderLayout.CENTER );
		}
		attributePanel.validate();
		attributePanel.updateUI();
		
		lastSelect = index;
	}
	
	private void onLabelClicked( MouseEvent evt ){
		JLabel label = (JLabel)evt.getSource(); 
		String id = label.getName();
		// A name not found in qids falls back to index 0, which selects the title page.
		int index = findQuestionIndex( id );
		select( index );
	}
	
	private void onPanelClicked( MouseEvent evt ){
		JPanel panel = (JPanel)evt.getSource();
		String id = panel.getName();
		int index = findQuestionIndex( id );
			select( index );
	}
	
	private void onPopupItemClicked( ActionEvent evt ){
		JMenuItem item = (JMenuItem)evt.getSource();
		// One menu is shared by all labels; the clicked item picks the action, and lastSelect is
		// the page it acts on.
		if( item.equals( ainsertItem ) ){
			insertQuestion( lastSelect + 1 );
		} else if( item.equals( binsertItem ) ){
			// onAdd moves the selection onto the new page.
			insertQuestion( lastSelect );
		} else {
			// The delete item is enabled only when lastSelect > 0, so the title page is not
			// removed this way.
			removeQuestion( lastSelect );
		}
	}
	
	private void insertQuestion( int index ){
		// Only the model changes here; the new page appears when the model calls back onAdd.
		Question que = new Question();
		model.add( index, que );
	}
	
	private void removeQuestion( int index ){
		// The views update in onRemove once the model reports the removal.
		model.remove( index );
	}
	
	private JPanel findPanel( ItemPage page ){
		JPanel panel = page.getPanel();
		// The outer border uses the container's background so panels look spaced apart; pinning
		// minimum, maximum and preferred size keeps each panel at panelSize in layouts that honor
		// them.
		panel.setBorder( BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder( questionPanel.getBackground(), 5),
			BorderFactory.createEtchedBorder()
		));
		
		panel.setBackground( Color.white );
		panel.setAlignmentX( 0.5f );
		panel.setMaximumSize( panelSize );
		panel.setMinimumSize( panelSize );
		panel.setPreferredSize( panelSize );
		panel.addMouseListener( new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e) {
				onPanelClicked( e );
			}
		});
		
		return panel;
	}
	
	
	private JLabel findLabel( ItemPage page ){
		JLabel label = page.getLabel();
		label.setHorizontalAlignment( SwingConstants.CENTER );
		label.setBackground( Color.lightGray );
		label.setBorder( BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder( Color.white, 5),
			BorderFactory.createLineBorder( Color.black )
		));
		label.setAlignmentX( 0.5f );
		label.setMaximumSize( labelSize );
		label.setMinimumSize( labelSize );
		label.setPreferredSize( labelSize );
		label.addMouseListener( new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent e) {
				onLabelClicked( e );
			}
			@Override
			public void mousePressed(MouseEvent ev) {
				mouseReleased(ev);
			}
			@Override
			public void mouseReleased(MouseEvent ev) {
				// The popup trigger fires on press (X11) or on release depending on the platform;
				// mousePressed hands its event here too.
				if( ev.isPopupTrigger() ){
					// Insert-before and delete are enabled only when a question page is selected;
					// insert-after is always available.
					if( lastSelect > 0 ){
						binsertItem.setEnabled( true );
						deleteItem.setEnabled( true );
					} else {
						binsertItem.setEnabled( false );
						deleteItem.setEnabled( false );
					}
					
					ainsertItem.setEnabled( true );
					popupMenu.show( ev.getComponent(), ev.getX(), ev.getY() );
				}
			}
		});
		return label;
	}
	
	private int findQuestionIndex( String id ){
		// A linear search; a missing id yields 0 rather than -1.
		int index = 0;
		for( int i = 0; i < qids.size(); i++ ){
			if( qids.get(i).equals( id ) ){
				index = i;
				break;
			}
		}
		return index;
	}

	
	@Override
	public void onAdd(ModelChangedEvent e) {
		//插入新试题的页面并选中
		Question nq = (Question)e.getNewValue();
		String id = nq.getId();
		int index = e.getIndex();
		
		QuesPage page = new QuesPage(  nq, model);
		items.add( index, page );
		qids.add( index, id );
		
		JLabel label = findLabel( page );
		naviPanel.add( label, index );
		JPanel panel = findPanel( page );
		questionPanel.add( panel, index );
		
		// Validating the panels and their viewports lets the scroll areas pick up the new size
		// before select scrolls.
		naviPanel.validate();
		questionPanel.validate();
		
		JViewport nscroll = (JViewport)naviPanel.getParent();
		nscroll.validate();
		
		JViewport scroll = (JViewport)questionPanel.getParent();
		scroll.validate();
		
		// An insert at the selected position pushes the old page down one, so lastSelect follows
		// it: with lastSelect 3 and an insert at 3, lastSelect becomes 4, select resets label 4
		// and highlights the new page 3.
		if( lastSelect == index ){
			lastSelect++;
		}
		
		select( index );
	}

	@Override
	public void onUpdate(ModelChangedEvent e) {
		
	}

	@Override
	public void onRemove(ModelChangedEvent e) {
		int index = e.getIndex();
		// Removes from items, qids and both panels at the same index so they stay parallel.
		ItemPage page = items.remove( index );
		qids.remove( index );
		naviPanel.remove( page.getLabel() );
		questionPanel.remove( page.getPanel() );
		
		naviPanel.validate();
		naviPanel.repaint();
		questionPanel.validate();
		
		JViewport nscroll = (JViewport)naviPanel.getParent();
		nscroll.validate();
		
		JViewport scroll = (JViewport)questionPanel.getParent();
		scroll.validate();
		
		// Cleared first because the old index may now point at a different page or past the end,
		// and select must not reset that border.
		lastSelect = -1;
		// Removing page 3 selects page 2; removing page 1 or 0 selects page 0, the title page.
		if( index > 1 ){
			select( index - 1 );
		} else {
			select( 0 );
		}
	}
}
