/*
 * Opens a dialog for building or editing a paper, saves it as paper.json on close and reports it
 * to the parent as a resource. newPaper starts from an empty Paper with no resource; editPaper
 * reads works/<id>/paper.json through loadModel and opens only if that read succeeds. show asks a
 * new paper for its type, lays out toolbar, navigation, question and attribute panels, and hands
 * them with the model to PaperRender. Closing writes the model's text to works/temp or works/<id>,
 * then has the parent add a new resource or refresh the existing one.
 */
package com.dortaro.educloud.tools.paper;

import com.dortaro.educloud.tools.ResourceMaker;
import com.dortaro.educloud.tools.core.LoggerDialog;
import com.dortaro.educloud.tools.core.Resource;
import com.dortaro.educloud.tools.paper.model.Paper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import org.codehaus.jettison.json.JSONObject;

public class PaperEditor {
	/**
	 * Set by show once the dialog is built; cleared when the paper is saved on close or when a
	 * type choice is cancelled.
	 */
	private boolean isShow = false;
	// 父界面
	private ResourceMaker parent;
	// 试卷编辑器界面
	private JDialog editor;

	// 试卷模型，可以是本地打开，也可以是新建的
	private Paper paperModel;
	// 试卷资源可能是新建的（null），也可能是已经存在的（Resource）
	private Resource res = null;
	
	public PaperEditor(ResourceMaker frame) {
		parent = frame;
	}

	public boolean isShow() {
		return isShow;
	}

	/**
	 * Needs paperModel set first, by newPaper or editPaper; each call builds a new dialog.
	 */
	public void show() {
		editor = new JDialog(parent);
		editor.setResizable(false);
		editor.setLayout(new BorderLayout());
		editor.setTitle("试卷编辑器");
		Dimension dimension = Toolkit.getDefaultToolkit().getScreenSize();
		editor.setSize(800, 600);
		// Centres the 800 x 600 dialog; e.g. on a 1920 x 1080 screen it goes to (560, 240).
		editor.setLocation(dimension.width / 2 - 400, dimension.height / 2 - 300);
		editor.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// 关闭时进行试卷保存
				DataOutputStream dos = null;
				try {
					File paperFile = null;
					// A new paper is saved under works/temp, an existing one in its resource's own
					// folder.
					if (res == null) {
						paperFile = new File("works/temp/paper.json");
					} else {
						paperFile = new File("works/" + res.getId() + "/paper.json");
					}
					// The old file is removed and an empty one made before the new text is
					// written.
					if (paperFile.exists()) {
						paperFile.delete();
					}
					paperFile.createNewFile();
					dos = new DataOutputStream(new FileOutputStream(paperFile));
					// The model's toString is taken as the JSON text and written as UTF-8 bytes.
					String json = paperModel.toString();
					dos.write(json.getBytes("utf-8"));
					dos.flush();
					dos.close();

					if (res == null) {
						Resource res = new Resource(paperModel.getId());
						res.setName(paperModel.getName());
						res.setDescription(paperModel.getDescription());
						res.setQueNum(paperModel.getQueNum());
						// Paper types other than EXAM and EVALUATION become a survey resource.
						if ("EXAM".equals(paperModel.getType())) {
							res.setType(Resource.EXAM_TYPE);
						} else if ("EVALUATION".equals(paperModel.getType())) {
							res.setType(Resource.EVALUATION_TYPE);
						} else {
							res.setType(Resource.SURVEY_TYPE);
						}
						res.setStatus(Resource.SAVED);

						// 新建的试卷还需要增加 【资源文件】
						parent.generateResource(res);
					} else {
						// 已有的资源这些属性有可能被修改
						res.setName(paperModel.getName());
						res.setDescription(paperModel.getDescription());
						res.setQueNum(paperModel.getQueNum());
						parent.refreshResource(res);
					}
					// These steps run only when the save and the resource update succeed; on an
					// exception the error is logged instead.
					isShow = false;
					editor.setVisible(false);
					editor.dispose();
				} catch (Exception ioe) {
					LoggerDialog.logger(ioe, "试卷生成错误");
				} finally {
					// Closes the stream when an exception came before the close in the try.
					if (dos != null) {
						try {
							dos.close();
						} catch (Exception eio) {
							eio.printStackTrace();
						}
					}
				}

			}

		});
		isShow = true;

		Object paperType = null;

		// 只有新建的情况下才需要选择 【考试 / 评估 / 调查】
		if (paperModel.getType() == null) {
			paperType = JOptionPane.showInputDialog(parent, "选择试卷类型", "试卷制作", JOptionPane.INFORMATION_MESSAGE, null,
					new String[] { "考试", "评估", "调查" }, "考试");
		}

		// With no type chosen and none stored, the dialog is dropped without building the editor.
		if (paperType == null && paperModel.getType() == null) {
			editor.setVisible(false);
			isShow = false;
			editor.dispose();
		} else {
			// 创建编辑器工作界面
			// 工具栏
			JPanel toolPanel = new JPanel();
			toolPanel.setLayout(new BorderLayout());
			editor.add(toolPanel, BorderLayout.NORTH);
			
			// Fixed width for the navigation column.
			Dimension dim1 = new Dimension(120, 600);
			// ======= 左边是导航栏，Box布局
			JScrollPane leftPane = new JScrollPane();
			leftPane.setBorder(BorderFactory.createEmptyBorder());
			leftPane.setColumnHeaderView(new JLabel(" 导航"));
			leftPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			leftPane.setPreferredSize(dim1);
			JPanel naviPanel = new JPanel();
			naviPanel.setLayout(new BoxLayout(naviPanel, BoxLayout.Y_AXIS));
			naviPanel.setBackground(Color.white);
			leftPane.setViewportView(naviPanel);
			editor.add(leftPane, BorderLayout.WEST);
			
			// 中间（分割） (上)
			// ======= 题目卡片/ 辅助信息 下
			// ======= 属性
			JSplitPane mainPane = new JSplitPane();
			mainPane.setBorder(BorderFactory.createEtchedBorder());
			mainPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
			// 加入滚动条
			JScrollPane questionPane = new JScrollPane();
			questionPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			questionPane.setColumnHeaderView(new JLabel(" 封面 / 试题"));
			questionPane.setBorder(BorderFactory.createEmptyBorder());
			JPanel questionPanel = new JPanel();
			BoxLayout qlayout = new BoxLayout(questionPanel, BoxLayout.Y_AXIS);
			questionPanel.setLayout(qlayout);
			questionPane.setViewportView(questionPanel);
			mainPane.setTopComponent(questionPane);
			// Gives the question pane the upper 400 px of the split.
			mainPane.setDividerLocation(400);
			
			// ======= 属性面板,BorderLayout布局
			JScrollPane attributePane = new JScrollPane();
			attributePane.setColumnHeaderView(new JLabel(" 属性"));
			attributePane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			attributePane.setBorder(BorderFactory.createEmptyBorder());
			JPanel attributePanel = new JPanel();
			attributePanel.setLayout(new BorderLayout());
			attributePane.setViewportView(attributePanel);
			mainPane.setBottomComponent(attributePane);

			// Maps the chosen label to the stored code; any choice but 考试 or 评估 becomes SURVEY.
			if (paperType != null) {
				if ("考试".equals(paperType)) {
					paperModel.setType("EXAM");
				} else if ("评估".equals(paperType)) {
					paperModel.setType("EVALUATION");
				} else {
					paperModel.setType("SURVEY");
				}
			}

			// The renderer fills the four panels from the model; the model is set, then rendered,
			// then item 0 selected, all before the dialog is shown.
			PaperRender prender = new PaperRender(toolPanel, naviPanel, questionPanel, attributePanel, res);
			prender.setModel(paperModel);
			prender.render();
			prender.select(0);

			editor.add(mainPane, BorderLayout.CENTER);
			editor.setVisible(true);
		}

	}

	/**
	 * With res null, the close handler saves to works/temp and creates a new resource.
	 */
	public void newPaper() {
		paperModel = new Paper();
		res = null;
		show();
	}

	/**
	 * res is kept so the close handler saves into works/<id> and refreshes that resource.
	 */
	public void editPaper(Resource res) {
		this.res = res;
		loadModel();
		// A paper that cannot be read opens no editor.
		if (paperModel != null) {
			show();
		}
	}
	
	/**
	 * Reads the whole file into memory, decodes it as UTF-8 and builds the Paper from its JSON;
	 * any failure leaves paperModel null and logs the error.
	 */
	private void loadModel() {
		FileInputStream fis = null;
		try {
			File paper = null;
			if (res == null) {
				paper = new File("works/temp/paper.json");
			} else {
				paper = new File("works/" + res.getId() + "/paper.json");
			}
			fis = new FileInputStream(paper);
			// The buffer is sized from available() and filled by a single read.
			byte[] b = new byte[fis.available()];
			fis.read(b);
			String json = new String(b, "utf-8");
			fis.close();
			// Nulling fis keeps the finally block from closing it again.
			fis = null;
			JSONObject jsonobj = new JSONObject(json);
			paperModel = new Paper(jsonobj);
			// The row keeps the name and description given in 试卷生成; the title page starts from
			// them, so closing keeps them unless they are changed there.
			if (res != null) {
				paperModel.setName(res.getName());
				paperModel.setDescription(res.getDescription());
			}
		} catch (Exception e) {
			paperModel = null;
			LoggerDialog.logger(e, "试卷读取错误");
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception eio) {

				}
			}
		}
	}
}
