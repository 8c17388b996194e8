/*
 * Packs the folder works/<id> with MCFileBuilder into works/<id>.dat and then serves that file in
 * chunks for upload. pack comes before open, and open before read.
 */
package com.dortaro.educloud.tools.upload;

import com.dortaro.educloud.codec.microcourse.MCFileBuilder;
import com.dortaro.educloud.tools.core.Resource;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * 资源数据打包
 *
 */
public class DataPackager implements Packager {

	private RandomAccessFile fas = null;
	
	private Resource res = null;
	
	private File datFile = null;
	
	public DataPackager(Resource res) {
		this.res = res;
		this.datFile = new File("works/"+res.getId()+".dat");
	}
	
	/**
	 * 打包数据
	 * @throws Exception
	 */
	public void pack() throws Exception {
		// An old .dat is removed first so the builder writes a fresh file.
		if(datFile.exists()) {
			datFile.delete();
		}
		MCFileBuilder.pack("works/"+res.getId(), "works/"+res.getId()+".dat");
	}
	
	/**
	 * 打开打包文件
	 */
	public void open() throws Exception {
		fas = new RandomAccessFile(datFile,"r");
	}
	
	
	public void close() {
		if(fas != null) {
			try {
				fas.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * 读取数据
	 * @param buf 缓冲区
	 * @param off 开始位
	 * @return 实际读取的数据长度
	 * @throws Exception
	 */
	public int read(byte[] buf, int off) throws Exception {
		// Each read seeks to the absolute offset, so chunks don't depend on earlier reads; it
		// returns -1 at end of file.
		fas.seek(off);
		return fas.read(buf);
	}
	
	/**
	 * 打包文件长度
	 */
	public int length() {
		// Narrowed to int, matching the int offsets used for reads and upload ranges.
		return Long.valueOf(datFile.length()).intValue();
	}

}
