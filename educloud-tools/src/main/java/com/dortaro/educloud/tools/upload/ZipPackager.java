package com.dortaro.educloud.tools.upload;

import com.dortaro.educloud.tools.core.Resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips works/<id> into works/<id>.zip and reads it back in chunks, with the same calls as
 * DataPackager.
 */
public class ZipPackager implements Packager {

	private RandomAccessFile fas = null;

	private Resource res = null;

	private File zipFile = null;

	public ZipPackager(Resource res) {
		this.res = res;
		this.zipFile = new File("works/" + res.getId() + ".zip");
	}

	/**
	 * 打包数据
	 * 
	 * @throws Exception
	 */
	public void pack() throws Exception {
		if (zipFile.exists()) {
			zipFile.delete();
		}
		// Always starts from an empty file, so stale entries never carry over.
		zipFile.createNewFile();
		zip(zipFile, "works/" + res.getId());
	}

	private void zip(File zipFile, String srcFolder) throws Exception {
		ZipOutputStream zip = null;
		FileOutputStream fileWriter = null;
		try {
			// The trailing slash lets base + relative path join into a valid path.
			if (!srcFolder.endsWith("/")) {
				srcFolder += "/";
			}
			fileWriter = new FileOutputStream(zipFile);
			zip = new ZipOutputStream(fileWriter);
			// Entry names are relative to the source folder. The root is "" and each subfolder
			// adds "name/".
			addFolderToZip(srcFolder, "", zip);
			zip.flush();
			// Closed here, so a failure to write the central directory fails the pack.
			zip.close();
		} finally {
			// The zip stream is closed first so it can write its central directory before the file
			// closes. Close errors after a failure are ignored.
			try {
				if (zip != null) {
					zip.close();
				}
				if (fileWriter != null) {
					fileWriter.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private void addFileToZip(String base, String srcFile, ZipOutputStream zip)
			throws Exception {
		File file = new File(base + srcFile);
		// Files with these names are left out at any depth.
		if (file.getName().equals("audio.wav")
				|| file.getName().equals("audio.ogg")) {
			return;
		}
		byte[] buf = new byte[1024];
		FileInputStream in = new FileInputStream(file);
		ZipEntry entry = new ZipEntry(srcFile);
		// The file's own time, so packing again gives the same bytes and a paused upload can resume.
		entry.setTime(file.lastModified());
		zip.putNextEntry(entry);
		int len;
		while ((len = in.read(buf)) > 0) {
			zip.write(buf, 0, len);
		}
		in.close();
	}

	private void addFolderToZip(String base, String srcFolder,
			ZipOutputStream zip) throws Exception {
		File folder = new File(base + srcFolder);
		// If the folder does not exist, listFiles returns null and the loop throws
		// NullPointerException.
		for (File file : folder.listFiles()) {
			if (file.isFile()) {
				addFileToZip(base, srcFolder + file.getName(), zip);
			} else {
				addFolderToZip(base, srcFolder + file.getName() + "/", zip);
			}
		}
	}

	/**
	 * 打开打包文件
	 */
	public void open() throws Exception {
		fas = new RandomAccessFile(zipFile, "r");
	}

	public void close() {
		if (fas != null) {
			try {
				fas.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 读取数据
	 * 
	 * @param buf
	 *            缓冲区
	 * @param off
	 *            开始位
	 * @return 实际读取的数据长度
	 * @throws Exception
	 */
	public int read(byte[] buf, int off) throws Exception {
		// Seeks on every call so any chunk can be re-read.
		fas.seek(off);
		return fas.read(buf);
	}

	/**
	 * 打包文件长度
	 */
	public int length() {
		// Lengths above Integer.MAX_VALUE wrap when cast to int.
		return Long.valueOf(zipFile.length()).intValue();
	}

}
