/*
 * Shows a modal Swing dialog that collects a name, a description and a publishing scope for a
 * course or paper resource. It then turns the files staged in works/temp into the resource's
 * folder under works/<id>. The dialog holds three CardLayout cards: generate() fills in and opens
 * the config card, the cancel button switches to the cancel card and empties works/temp, and the
 * save button switches to the generate card and runs saveCourse or savePaper directly inside the
 * click handler. The dialog, its widgets and the resource and configs fields are shared across
 * calls, so each generate call sets them again. Cancel, a failure, and the case of nothing staged
 * all leave the resource's name null; only a completed save keeps the entered name.
 */
package com.dortaro.educloud.tools.core;

import com.dortaro.educloud.tools.course.AudioAppend;
import com.dortaro.educloud.tools.course.Wav2Mp3;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

/**
 * 资源生成控件
 *
 */
public class ResourceGenerater {

	/**
	 * Created once, with the frame as owner, and reused for every generate call; HIDE_ON_CLOSE
	 * keeps it alive when the user closes it.
	 */
	private JDialog dialog = null;
	/**
	 * Set by generate and read by the combo and button listeners, so those listeners depend on
	 * generate having run first.
	 */
	private Resource resource = null;
	/**
	 * Switches the content pane between the cards named config, cancel and generate.
	 */
	private CardLayout card;
	
	private JLabel nameLabel;
	private JTextField nameField;
	private JLabel descLabel;
	private JTextField descField;
	private JLabel orgLabel;
	private JComboBox orgBox;
	/**
	 * Settings passed to generate; org_names and org_ids are comma lists whose entries are matched
	 * by position.
	 */
	private Map<String, String> configs;
	
	/**
	 * Tracks deletion of the staged files when the user cancels.
	 */
	JProgressBar cancelProgress ;
	JLabel		 cancelLabel;
	
	/**
	 * Shared by both save methods: it first tracks copying or merging, then cleanup of works/temp,
	 * and its maximum is reset between these phases.
	 */
	JProgressBar generateProgress ;
	JLabel		 generateLabel;
	

	public ResourceGenerater(JFrame frame) {
		dialog = new JDialog(frame, true);
		dialog.setSize(300, 200);
		Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the dialog by subtracting half of its 300x200 size from the screen middle; a
		// 1920x1080 screen, for example, gives (810, 440).
		dialog.setLocation(dimension.width / 2 - 150, dimension.height / 2
				- 100);
		dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		
		JPanel rootPanel = (JPanel)dialog.getContentPane();
		card = new CardLayout();
		rootPanel.setLayout(card);
		
		//添加配置面板
		JPanel configPanel = getConfigPanel();
		// CardLayout shows the first card added, so the dialog first opens on the config form.
		rootPanel.add(configPanel, "config");
		
		//添加取消进度条面板
		JPanel cancelPanel = getCancelPanel();
		rootPanel.add(cancelPanel, "cancel");
		
		//添加生成进度面板
		JPanel generaterPanel = getGeneraterPanel();
		rootPanel.add(generaterPanel,"generate");

	}

	/**
	 * 生成资源
	 * 
	 * @param res
	 * @param configs
	 */
	public void generate(Resource res,Map<String, String> configs) {
		// Both fields are assigned before the combo model changes, because setting the selection
		// can fire the combo listener, which reads them.
		this.resource = res;
		this.configs = configs;
		// Entry 0 of the combo is always the public option, so the org names move up by one
		// position; org_names "A,B" gives the entries public, A, B.
		String orgNames = configs.get("org_names");
		if(orgNames != null){
			orgNames = "公开,"+orgNames;
		}else{
			orgNames = "公开";
		}
		String[] names = orgNames.split(",");
		orgBox.setModel(new DefaultComboBoxModel(names));
		orgBox.setSelectedIndex(0);
		
		if(res.getType() == Resource.COURSE_TYPE)
			dialog.setTitle("课程生成");
		else{
			dialog.setTitle("试卷生成");
		}
		
		if(res != null){
			String name = res.getName();
			nameField.setText(name);
			// A preset name is locked; an empty or null name lets the user type one.
			if(name!=null && !"".equals(name)){
				nameField.setEditable(false);
			}
			else{
				nameField.setEditable(true);
			}
		}else{
			nameField.setEditable(true);
		}
		
		if(res != null){
			descField.setText(res.getDescription());
		}
		// The dialog is modal, so this call blocks until one of the button paths hides it; the
		// card switch that follows then resets the view to the form for the next call.
		dialog.setVisible(true);
		card.show(dialog.getContentPane(),"config");
	}
	
	public void remove(String id){
		// Only one level of files is deleted. File.delete on a directory succeeds only if the
		// directory is empty, so a subdirectory leaves it in place. Without the folder, the
		// templets and the zip still go.
		File resdir = new File("works/"+id);
		if(resdir.exists()){
			for(File file:resdir.listFiles()){
				file.delete();
			}
			resdir.delete();
		}
		
		File restdir = new File("templets/"+id);
		if(restdir.exists()){
			for(File file:restdir.listFiles()){
				file.delete();
			}
			restdir.delete();
		}
		
		File zipfile = new File("works/"+id+".zip");
		if(zipfile.exists()){
			zipfile.delete();
		}
	}

	private JPanel getConfigPanel(){
		
		JPanel panel = new JPanel();
		
		nameLabel = new JLabel();
		nameField  = new JTextField();
		descLabel = new JLabel();
		descField  = new JTextField();
		orgLabel = new JLabel();
		orgBox = new JComboBox();
		orgBox.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent evt) {
				int inx = orgBox.getSelectedIndex();
				String orgId = null;
				// Entry 0 (public) gives a null org id; entry i picks the (i-1)th value of
				// org_ids, so with org_ids "7,9" entry 2 gives "9".
				if(inx>0){
					String orgids = configs.get("org_ids");
					String[] ids = orgids.split(",");
					orgId = ids[inx-1];
				}
				resource.setOrgId(orgId);
				
			}
		});
		
		JButton cancelBtn = new JButton();
		JButton saveBtn = new JButton();

		panel.setMinimumSize(new java.awt.Dimension(320, 80));
		panel.setPreferredSize(new java.awt.Dimension(320, 80));

		nameLabel.setText("资源名称");
		nameField.setMinimumSize(new java.awt.Dimension(6, 22));
		nameField.setPreferredSize(new java.awt.Dimension(72, 22));

		descLabel.setText("资源描述");
		descField.setMinimumSize(new java.awt.Dimension(6, 22));
		descField.setPreferredSize(new java.awt.Dimension(72, 22));

		orgLabel.setText("发布范围");
		orgLabel.setMinimumSize(new java.awt.Dimension(6, 22));
		orgLabel.setPreferredSize(new java.awt.Dimension(72, 22));

		cancelBtn.setText("取消");
		cancelBtn.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent e) {
				// Cancel clears the name, as the failure paths do; the card switch and validate
				// run before the deletion so that the progress card is the one laid out.
				resource.setName(null);
				card.show(dialog.getContentPane(),"cancel");
				dialog.getContentPane().validate();
				cancelResource();
			}
		});

		saveBtn.setText("确定");
		saveBtn.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent e) {
				String nn = nameField.getText();
				// A blank or spaces-only name keeps the form open and marks the label red; nothing
				// is generated.
				if("".equals(nn.trim())){
					nameField.requestFocus();
					nameLabel.setForeground(Color.red);
					return;
				}
				card.show(dialog.getContentPane(),"generate");
				dialog.getContentPane().validate();
				// The form values are copied into the resource before the save runs, because
				// savePaper draws the name onto its cover image.
				resource.setName(nameField.getText());
				resource.setDescription(descField.getText());
				
				if(resource.getType() == Resource.COURSE_TYPE)
					saveCourse();
				else{
					savePaper();
				}
			}
		});

		GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addGroup(
						layout.createParallelGroup(
								GroupLayout.Alignment.TRAILING).addGroup(
								layout.createSequentialGroup().addComponent(
										cancelBtn).addPreferredGap(
										LayoutStyle.ComponentPlacement.UNRELATED)
										.addComponent(saveBtn)).addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.LEADING, false)
										.addGroup(
												layout.createSequentialGroup()
														.addComponent(nameLabel)
														.addGap(12, 12, 12)
														.addComponent(nameField,
																GroupLayout.PREFERRED_SIZE,
																206,
																GroupLayout.PREFERRED_SIZE))
										.addGroup(
												layout.createSequentialGroup()
														.addComponent(descLabel)
														.addGap(12, 12, 12)
														.addComponent(descField,
																GroupLayout.PREFERRED_SIZE,
																206,
																GroupLayout.PREFERRED_SIZE))
										.addGroup(
												layout.createSequentialGroup()
														.addComponent(orgLabel)
														.addGap(12, 12, 12)
														.addComponent(orgBox,
																GroupLayout.PREFERRED_SIZE,
																206,
																GroupLayout.PREFERRED_SIZE))))
						.addContainerGap(22, Short.MAX_VALUE)));
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				layout.createSequentialGroup().addContainerGap().addGroup(
						layout.createParallelGroup(
								GroupLayout.Alignment.CENTER).addComponent(
								nameLabel).addComponent(nameField,
								GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.CENTER)
										.addComponent(descLabel).addComponent(
												descField,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
						.addGap(12, 12, 12)
						.addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.CENTER)
										.addComponent(orgLabel).addComponent(
												orgBox,
												GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
						.addGap(12, 12, 12).addGroup(
								layout.createParallelGroup(
										GroupLayout.Alignment.BASELINE)
										.addComponent(cancelBtn).addComponent(
												saveBtn)).addContainerGap(54,
								Short.MAX_VALUE)));
		return panel;
	}	
	
	/*
	 * 删除所有临时文件
	 */
	private void cancelResource(){
		File tempDir = new File("works/temp");
		File[] files = tempDir.listFiles();
		// With an empty staging folder the progress bar is left as it is and the dialog just
		// closes.
		if(files.length>0){
			
			cancelProgress.setMinimum(0);
			cancelProgress.setMaximum(files.length);
			cancelProgress.setValue(0);
			
		for(File file:files){
			file.delete();
			int val = cancelProgress.getValue();
			int nval = val+1;
			cancelProgress.setValue(nval);
			// The painted text shows done/total, for example 2/5 after the second delete.
			cancelProgress.setString(nval+"/"+files.length);
		}
		}
		// Hiding the dialog ends the modal wait inside generate.
		dialog.setVisible(false);
	}


	private JPanel getCancelPanel(){
		JPanel panel = new JPanel();
		cancelProgress  = new JProgressBar();
		cancelProgress.setStringPainted(true);
		cancelLabel = new JLabel();
		
		panel.setMinimumSize(new java.awt.Dimension(300, 60));
		panel.setPreferredSize(new java.awt.Dimension(300, 60));
		cancelLabel.setText("正在删除临时文件,请等待");
		
		GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(cancelProgress, javax.swing.GroupLayout.DEFAULT_SIZE, 276, Short.MAX_VALUE)
					.addGroup(layout.createSequentialGroup()
						.addComponent(cancelLabel)
						.addGap(0, 0, Short.MAX_VALUE)))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addGap(36, 36, 36)
				.addComponent(cancelLabel)
				.addGap(18, 18, 18)
				.addComponent(cancelProgress, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addContainerGap(75, Short.MAX_VALUE))
		);	
		
		return panel;
	}
	
	private JPanel getGeneraterPanel(){
		JPanel panel = new JPanel();
		generateProgress  = new JProgressBar();
		generateProgress.setStringPainted(true);
		generateLabel = new JLabel();
		
		panel.setMinimumSize(new java.awt.Dimension(300, 60));
		panel.setPreferredSize(new java.awt.Dimension(300, 60));
		generateLabel.setText("正在生成文件,请等待");
		
		GroupLayout layout = new GroupLayout(panel);
		panel.setLayout(layout);
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addContainerGap()
				.addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
					.addComponent(generateProgress, javax.swing.GroupLayout.DEFAULT_SIZE, 276, Short.MAX_VALUE)
					.addGroup(layout.createSequentialGroup()
						.addComponent(generateLabel)
						.addGap(0, 0, Short.MAX_VALUE)))
				.addContainerGap())
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addGroup(layout.createSequentialGroup()
				.addGap(36, 36, 36)
				.addComponent(generateLabel)
				.addGap(18, 18, 18)
				.addComponent(generateProgress, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
				.addContainerGap(75, Short.MAX_VALUE))
		);	
		
		return panel;
	}
	
	/*
	 * 生成课程文件
	 */
	private void saveCourse(){
		try{
			
		generateProgress.setMinimum(0);
		
		String outdir = "works/"+resource.getId();
		File dir = new File(outdir);
		
		boolean noimage = false;
		File tmpdir = new File("works/temp");
		// The names returned through the filter built with "jpg" are later parsed as integers once
		// their last four characters are dropped.
		String[] filenames = tmpdir.list(new ExtFilter("jpg"));
		if(filenames.length>0){
			
			dir.mkdirs();
			generateLabel.setText("[1/3]正在复制文件,请等待");
			// The 15 extra steps cover the fixed marks 3, 5 and 10 set before the per-file
			// renames; after n renames the value is 10+n, which stays within n+15.
			generateProgress.setMaximum(filenames.length+15);
			
			int[] times  = new int[filenames.length];
			for (int i = 0; i < times.length; i++) {
				// Drops the four-character extension, so "1200.jpg" becomes 1200; a name that is
				// not numeric throws and goes to the catch path.
				times[i] = Integer.valueOf(filenames[i]
						.substring(0, filenames[i].length() - 4));
			}
			// The sort is numeric, so 900 comes before 1200, unlike in a string sort.
			Arrays.sort(times);
			generateProgress.setValue(3);
			StringBuffer timeBuffer = new StringBuffer();
			// time.txt gets the sorted numbers joined by commas, for example 0,1200,3500.
			timeBuffer.append(times[0]);
			for (int i = 1; i < times.length; i++) {
				timeBuffer.append(',').append(times[i]);
			}
			
			generateProgress.setValue(5);
			FileOutputStream fos_time = null;
			try {
				File timeFile = new File(outdir + "/time.txt");
				fos_time = new FileOutputStream(timeFile);
				fos_time.write(timeBuffer.toString().getBytes("utf-8"));
				fos_time.flush();
			} finally {
				if (fos_time != null) {
					try {
						fos_time.close();
					} catch (IOException e) {
					}
				}
			}
			
			generateProgress.setValue(10);
			// The i-th smallest number is renamed to i.jpg, so 0.jpg, 1200.jpg and 3500.jpg become
			// 1.jpg, 2.jpg and 3.jpg; each image number matches its position in time.txt.
			for (int i = 1; i <= times.length; i++) {
				File src = new File("works/temp/" + times[i-1] + ".jpg");
				src.renameTo(new File(outdir + "/" + i + ".jpg"));
				int oldval = generateProgress.getValue();
				generateProgress.setValue(1+oldval);
			}
			generateProgress.setValue(generateProgress.getMaximum());

			generateLabel.setText("[2/3]正在合成语音文件,请等待");
			// The bar is reset to three steps for the audio phase: start, merge or move, and mp3
			// conversion.
			generateProgress.setMaximum(3);
			generateProgress.setValue(1);
			
			File[] wavs = tmpdir.listFiles(new ExtFilter("wav"));
			// Segments are numbered in recording order (1.wav, 2.wav, ...); listFiles keeps no order.
			Arrays.sort(wavs, (a, b) -> Integer.valueOf(a.getName().replace(".wav", ""))
					.compareTo(Integer.valueOf(b.getName().replace(".wav", ""))));
			// Several segments are joined into audio.wav in sorted order and a single one is only
			// moved; with no segments, wavs[0] throws and the catch path runs.
			if(wavs.length>1){
				AudioAppend.append(outdir + "/" + "audio.wav", wavs);
			}else{
				wavs[0].renameTo(new File(outdir + "/" + "audio.wav"));
			}
			generateProgress.setValue(2);
			// The mp3 is made from the audio.wav in the output folder, so the wav step has to
			// finish first.
			Wav2Mp3.writeFile(outdir + "/audio.wav", outdir + "/audio.mp3");
			generateProgress.setValue(3);
			generateLabel.setText("[3/3] 正在清理临时文件,请等待");
		}else{
			// With no images no folder is created and the name is cleared; after cleanup the
			// dialog stays open and shows the error.
			resource.setName(null);
			noimage = true;
			generateLabel.setText("[错误] 正在清理临时文件,请等待");
		}
		
		// Cleanup runs on both branches, so works/temp is emptied whether or not images were
		// found.
		File tempDir = new File("works/temp");
		File[] files = tempDir.listFiles();
		generateProgress.setMaximum(files.length);
		generateProgress.setValue(0);
		
		for(File file:files){
			file.delete();
			int val = generateProgress.getValue();
			int nval = val+1;
			generateProgress.setValue(nval);
			generateProgress.setString(nval+"/"+files.length);
			
		}
	
		// Only success hides the dialog, which lets the blocked generate call return.
		if(!noimage)
		{
			generateLabel.setText("完成");
			dialog.setVisible(false);
		}else{
			generateLabel.setText("[错误] 没有图像文件");
		}
		
	}catch(Exception e){
			// A failed generation makes no resource: the name is cleared, and what was written to
			// its folder and what is left in works/temp are deleted.
			resource.setName(null);
			remove(resource.getId());
			Arrays.stream(new File("works/temp").listFiles()).forEach(File::delete);
			generateLabel.setText("[错误]"+e.getMessage());
		}
		
	}

	/*
	 * 生成试卷文件
	 */
	private void savePaper(){
		try{
			
		generateProgress.setMinimum(0);
		
		String outdir = "works/"+resource.getId();
		File dir = new File(outdir);
		
		boolean noimage = false;
		File tmpdir = new File("works/temp");
		// Unlike saveCourse, this takes every staged file whatever its extension, and each file
		// keeps its name.
		String[] filenames = tmpdir.list();
		if(filenames.length>0){
			
			dir.mkdirs();
			generateLabel.setText("[1/2]正在复制文件,请等待");
			generateProgress.setMaximum(filenames.length);
			generateProgress.setValue(0);

			for (String filename : filenames) {
				File src = new File("works/temp/" + filename);
				src.renameTo(new File(outdir + "/" + filename));
				int oldval = generateProgress.getValue();
				generateProgress.setValue(1+oldval);
			}
			
			// When no 1.jpg was staged, a cover page is drawn and saved under that name.
			File welImage = new File(outdir + "/" + "1.jpg");
			if(!welImage.exists()){
				
				BufferedImage im = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
				Graphics g = im.getGraphics();
				// The background is loaded from the classpath and drawn at the top-left of the
				// 800x600 canvas.
				Image imgicon = ImageIO.read(this.getClass().getResource("/com/dortaro/educloud/tools/images/paper_bg.png"));
				
				g.drawImage(imgicon, 0, 0, null);
				g.setColor(Color.BLACK);
				g.drawString("试卷"+resource.getId(), 20, 20);
				
				g.setFont(new Font("宋体", Font.BOLD, 32));
				String res_name = resource.getName();
				int length = res_name.length();
				// Centering assumes each character is about 32 pixels wide at the 32-point font;
				// 10 characters give (800-320)/2 = 240, while 30 characters give -80, which falls
				// back to a 5-pixel margin.
				int left = (800 - length*32)/2;
				if(left<0){
					left = 5;
				}
				g.drawString(res_name,left, 500);
				
				
				ImageIO.write(im, "jpg", welImage);
				
			}
			
			generateProgress.setValue(generateProgress.getMaximum());
			generateLabel.setText("[2/2] 正在清理临时文件,请等待");
		}else{
			resource.setName(null);
			noimage = true;
			generateLabel.setText("[错误] 正在清理临时文件,请等待");
		}
		
		File tempDir = new File("works/temp");
		File[] files = tempDir.listFiles();
		generateProgress.setMaximum(files.length);
		generateProgress.setValue(0);
		
		for(File file:files){
			file.delete();
			int val = generateProgress.getValue();
			int nval = val+1;
			generateProgress.setValue(nval);
			generateProgress.setString(nval+"/"+files.length);
			
		}
	
		// As in saveCourse, the dialog stays open on the error text when nothing was staged, and
		// is hidden only on success.
		if(!noimage)
		{
			generateLabel.setText("完成");
			dialog.setVisible(false);
		}else{
			generateLabel.setText("[错误] 没有文件");
		}
		
	}catch(Exception e){
			// A failed generation makes no resource: the name is cleared, and what was written to
			// its folder and what is left in works/temp are deleted.
			resource.setName(null);
			remove(resource.getId());
			Arrays.stream(new File("works/temp").listFiles()).forEach(File::delete);
			generateLabel.setText("[错误]"+e.getMessage());
		}
		
	}
	
}
