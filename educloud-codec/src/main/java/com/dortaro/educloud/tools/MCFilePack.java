/*
 * Hands a fixed source directory and a fixed output path to MCFileBuilder.pack, which packs that
 * directory into the single file.
 */
package com.dortaro.educloud.tools;

import com.dortaro.educloud.codec.microcourse.MCFileBuilder;

public class MCFilePack
{
	public static void main(String[] args) throws Exception
	{	
		String fromdir = "D:/技术管理部/ec_rmk-1.0.0/works/19570fb6-825a-4f93-9831-781726fcaca4";
		String tofile = "C:/Users/user1/Desktop/sss.dat";
		
		MCFileBuilder.pack(fromdir, tofile);
	}

}
