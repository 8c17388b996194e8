/*
 * Extracts a zip file into a target directory, creating that directory and each entry's parent
 * folders, and stops with an IOException at the first entry whose canonical path is not under the
 * target.
 */
package com.dortaro.educloud.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Zip helpers.
 */
public final class FileZip {

	private FileZip() {
	}

	/**
	 * Extracts every entry of zip into todir, keeping the entry paths.
	 */
	public static void unzip(File zip, String todir) throws IOException {
		File dir = new File(todir);
		dir.mkdirs();
		// The trailing separator makes the prefix test exact: with todir "/out", a path "/outer/x"
		// would pass a bare "/out" check but fails "/out/".
		String dirPath = dir.getCanonicalPath() + File.separator;
		try (ZipFile zf = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File f = new File(dir, entry.getName());
				// Like MCFileUnpack, an entry that resolves outside todir is refused.
				if (!f.getCanonicalPath().startsWith(dirPath)) {
					throw new IOException("Entry is outside of the target dir: " + entry.getName());
				}
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				// Parents are created here too, so a file entry still extracts when the zip lists
				// it before its directory entry or has no directory entry at all.
				f.getParentFile().mkdirs();
				try (InputStream is = zf.getInputStream(entry); OutputStream os = new FileOutputStream(f)) {
					byte[] buf = new byte[4096];
					int r;
					while ((r = is.read(buf)) > 0) {
						os.write(buf, 0, r);
					}
				}
			}
		}
	}
}
