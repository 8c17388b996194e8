/*
 * Converts each file in a source directory into a course file in a target directory. convert
 * checks that both directories exist and creates a tmp subdirectory under the target. For each
 * file it calls zip2dat, printing any exception and moving on, so one bad file does not stop the
 * batch. zip2dat unzips into a folder under tmp and packs that folder only when it holds the audio
 * file.
 */
package com.dortaro.educloud.tools;

import com.dortaro.educloud.codec.microcourse.MCFileBuilder;
import com.dortaro.educloud.codec.microcourse.MCFileDescription;
import com.dortaro.educloud.common.utils.FileZip;

import java.io.File;

public class Zip2MCFile {
	
	public void convert(String src_dir, String to_dir) throws Exception {
		File zipDir = new File(src_dir);
		if(!zipDir.exists()) {
			throw new Exception(src_dir + ", NotFound.");
		}
		
		File toDir = new File(to_dir);
		if(!toDir.exists()) {
			throw new Exception(to_dir + ", NotFound.");
		}
		
		String tmp_dir = to_dir + "/tmp";
		File tmpDir = new File(tmp_dir);
		if(!tmpDir.exists()) {
			tmpDir.mkdirs();
		}
		
		for(File file: zipDir.listFiles()) {
			System.out.println("\n-----------" + file.getName());
			

			try {
				// The output file is the zip's name with the course extension in place of its own.
				String datfile = to_dir + "/" + file.getName().replaceFirst("\\.[^.]*$", "") + MCFileDescription.FILE_EXT;
				zip2dat(file, tmp_dir, datfile);
			} catch(Exception e) {
				System.out.println("**error:" + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	public void zip2dat(File zip, String tmp_dir, String datfile) throws Exception {
		String tmp = tmp_dir;
		
		String fname = zip.getName();
		// lesson.v2.zip unpacks into tmp/lesson/, while convert names its output lesson.v2 plus
		// the extension. A name starting with a dot is used whole.
		if(fname.indexOf('.') > 0) {
			String dirname = fname.substring(0, fname.indexOf('.'));
			
			tmp += "/" + dirname + "/";
			
		} else {
			tmp += "/" + fname + "/";
		}			
		
		File t = new File(tmp);
		t.mkdir();
		
		FileZip.unzip(zip, tmp);
		
		// only zips containing audio.mp3 are treated as courses
		File mp3 = new File(tmp + MCFileDescription.AUDIO_FILE);
		if(!mp3.exists()) {
			System.out.println("Not Course Zip :" + zip.getName());
			return;
		}
		
		System.out.println("Convert Course:" + zip.getName());
		MCFileBuilder.pack(tmp, datfile);
	}
	
	public static void main(String[] args) throws Exception {
		
		// Two arguments, the source and target directories, are required.
		if(args.length != 2) {
			System.out.println("参数错误.");
			System.out.println("Usage: zip2dat <fromdir> <todir>");
			return;
		}
		
		Zip2MCFile z2mcf = new Zip2MCFile();
		z2mcf.convert(args[0], args[1]);

	}

}
