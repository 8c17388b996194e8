/*
 * Accepts file names ending in a dot plus the given extension; the match is case-sensitive, so
 * "1.JPG" fails for "jpg".
 */
package com.dortaro.educloud.tools.core;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 按扩展名过滤文件, e.g. new ExtFilter("jpg") accepts "1200.jpg".
 */
public class ExtFilter implements FilenameFilter {

	private String suffix;

	public ExtFilter(String ext) {
		this.suffix = "." + ext;
	}

	@Override
	public boolean accept(File dir, String name) {
		return name.endsWith(suffix);
	}
}
