package com.dortaro.educloud.tools.upload;

/**
 * 资源打包: a course goes as .dat (DataPackager), a paper as .zip (ZipPackager).
 */
public interface Packager {

	void pack() throws Exception;

	void open() throws Exception;

	void close();

	int read(byte[] buf, int off) throws Exception;

	int length();
}
