/*
 * Decodes a fixed course file with MCFileDecoder and writes each named entry as a file under a
 * fixed target directory. decode() runs before names() and get() read the entries, and each
 * entry's resolved path is checked against the target directory before it is written.
 */
package com.dortaro.educloud.tools;

import com.dortaro.educloud.codec.FileDescriptorInput;
import com.dortaro.educloud.codec.microcourse.MCFileDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MCFileUnpack
{
	public static void main(String[] args) throws Exception
	{	
		String fromfile = "C:/Users/user1/Desktop/sss.dat";
		String todir = "C:/Users/user1/Desktop/aaaa2";
	
		File dir = new File(todir);
		dir.mkdirs();
		// The trailing separator keeps the prefix check from accepting a sibling such as aaaa2x.
		String dirPath = dir.getCanonicalPath() + File.separator;
		
		MCFileDecoder decoder = new MCFileDecoder(fromfile);
		decoder.decode();

		String[] names = decoder.names();
		for (String name : names)
		{
			FileDescriptorInput input = decoder.get(name);
				
			File f = new File(todir + "/" + name);
			// Rejects names like ../x whose canonical path leaves the target directory.
			if (!f.getCanonicalPath().startsWith(dirPath))
			{
				throw new IOException("Entry is outside of the target dir: " + name);
			}
			f.createNewFile();
				
			// Both streams are closed even when a read or write fails.
			try (FileOutputStream fos = new FileOutputStream(f); InputStream is = input.getInputStream()) {
				byte[] buf = new byte[1024];
				int r = 0;
				// Copies in 1024-byte chunks until read returns -1.
				while((r = is.read(buf)) > 0){
					fos.write(buf, 0, r);
					fos.flush();
				}
			}
		}
	}
}
