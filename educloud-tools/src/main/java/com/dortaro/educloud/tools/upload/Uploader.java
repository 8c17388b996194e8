package com.dortaro.educloud.tools.upload;

import com.dortaro.educloud.tools.core.DataStorage;
import com.dortaro.educloud.tools.core.LoggerDialog;
import com.dortaro.educloud.tools.core.Resource;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Map;

import javax.swing.JList;

/**
 * Meant to run on its own thread. The list is repainted after each status or progress change.
 */
public class Uploader implements Runnable {
	
	private JList list;
	
	private Resource res;	
	
	// Set by the UI thread and read by the upload thread between chunks.
	private volatile boolean pause = false;
	
	private Packager pkg = null;
	
	private Communicator comm = null;
	
	public Uploader(JList list,Map<String,String> configs,Resource res) {
		pkg = res.getType() == Resource.COURSE_TYPE ? new DataPackager(res) : new ZipPackager(res);
		comm = new Communicator(configs);
		this.list = list;
		this.res = res;
	}

	/**
	 * 打包资源
	 * 打开资源包文件
	 * 创建对服务器通信
	 * 创建新的资源
	 * 开始上传，直到资源全部传完或被暂停或出错
	 */
	public void run() {
		try {
			res.setStatus(Resource.PACKAGING);
			list.repaint();
			pkg.pack();
			
			res.setStatus(Resource.UPLOADING);
			list.repaint();
			int length = pkg.length();
			int oldLength = res.getLength();
			int off = res.getSended();
			// Resumes from the saved offset unless the last upload finished or the package size
			// changed. With 128000 of 300000 sent and the same size, sending restarts at 128000.
			if(off == oldLength || length != oldLength){
				off = 0;
			}
			res.setLength(length);
			// Each request carries at most 64000 bytes.
			byte[] buf = new byte[64000];
			int r = 0;
			
			pkg.open();
			comm.open();
			
			if(res.getResId() == null || "".equals(res.getResId())) {
				comm.newResource(res);
			}
			
			String rules = findRules();
			
			// Stops at end of file, on a failed chunk, or when paused. The pause flag is checked
			// only between chunks.
			while(!((r = pkg.read(buf,off)) <= 0 ) && (!pause)) {
				boolean sent = comm.sendResource(buf, off, r, res, rules);
				if(sent) {
					off += r;
					res.setSended(off);
					list.repaint();
				} else {
					break;
				}
			}

			// UPLOADED is set only when every byte is sent. A pause or a failed chunk leaves the
			// status as UPLOADING.
			if(res.getSended() == res.getLength()) {
				res.setStatus(Resource.UPLOADED);
				list.repaint();
			}
			
		} catch (Exception e) {
			res.setStatus(Resource.ERROR);
			res.setMsg(e.getMessage());
			list.repaint();
			LoggerDialog.logger(e, null);
		} finally {
			// Runs on success, pause and error alike: saves the outcome, so the list shows it after
			// a restart and a paused upload resumes from its offset, and releases file and session.
			DataStorage.getInstance().updateResources(res);
			if(pkg != null) {
				pkg.close();
			}
			if(comm != null) {
				comm.close();
			}
		}
	}
	
	/**
	 * 暂停上传
	 */
	public void pause() {
		pause = true;
	}
	
	// 从paper.json中截取最后一个"rules":之后的内容
	private String findRules() throws Exception {
		RandomAccessFile paper = null;
		File file = new File("works/"+res.getId()+"/paper.json");
		try {
			
			// With no paper.json, the rules header is sent empty.
			if(!file.exists()) {
				return "";
			}
			paper = new RandomAccessFile(file,"r");
			// The whole file is read, so rules of any length are found in a file of any size.
			byte[] buf = new byte[(int) paper.length()];
			paper.readFully(buf);
			String info = new String(buf,"utf-8");
			int begin = info.lastIndexOf("\"rules\":");
			info = info.substring(begin+8);
			return info;
		} finally {
			if(paper != null) {
				try {
					paper.close();
				} catch (Exception e) {
				}
			}
		}

	}

}
