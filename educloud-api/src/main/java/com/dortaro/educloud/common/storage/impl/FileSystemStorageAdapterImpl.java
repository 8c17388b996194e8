/*
 * Stores binary streams as files under a storages directory in the configured repository root, or
 * in the user home when no root is set. Every operation first resolves the stream name to a path
 * inside that directory and then acts on the file. Open wraps an existing file in a read-write
 * stream and returns null when the file is absent.
 */
package com.dortaro.educloud.common.storage.impl;

import com.dortaro.educloud.common.BinaryStream;
import com.dortaro.educloud.common.ConfigFactory;
import com.dortaro.educloud.common.storage.BinaryStorageAdapter;

import java.io.File;
import java.nio.file.Path;
import java.util.Date;

/**
 * 本地文件系统适配器
 *
 */
public class FileSystemStorageAdapterImpl implements BinaryStorageAdapter{

	private String root = null;
	
	public FileSystemStorageAdapterImpl(){
		String repository = ConfigFactory.getProperty("repository.root");
		String home = ConfigFactory.getProperty("user.home");
		root = repository==null?home:repository;
		// A root of /data gives /data/storages, and a root of /data/ gives the same path.
		if(root.endsWith("/"))
			root += "storages";
		else
			root += "/storages";
	}
	
	private File resolve(String binaryStreamName){
		// Both paths are normalized so that .. segments are resolved, and a name like ../x that
		// lands outside the base is rejected.
		Path base = new File(root).getAbsoluteFile().toPath().normalize();
		Path target = new File(root+"/"+binaryStreamName).getAbsoluteFile().toPath().normalize();
		if(!target.startsWith(base))
			throw new IllegalArgumentException("Invalid binary stream name: "+binaryStreamName);
		return target.toFile();
	}
	
	public boolean create(String binaryStreamName) throws Exception{
		File file = resolve(binaryStreamName);
        File path = file.getParentFile();
        // Parent directories are created first; createNewFile returns false when the file already
        // exists.
        path.mkdirs();
		return file.createNewFile();
	}
	
	public BinaryStream open(String binaryStreamName) throws Exception{
		File file = resolve(binaryStreamName);
		if(!file.exists())
			return null;
		return new BinaryStreamImpl(file,binaryStreamName);
	}
	
	public boolean exists(String binaryStreamName){
		File file = resolve(binaryStreamName);
		return file.exists();
	}
	
	public boolean delete(String binaryStreamName) throws Exception{
		File file = resolve(binaryStreamName);	
		return file.delete();
	}
	
	public String lastModified(String binaryStreamName){
		File file = resolve(binaryStreamName);
        long times = file.lastModified();
        Date date = new Date(times);
		return dateFormat.format(date);
	}
	
	public long length(String binaryStreamName){
		File file = resolve(binaryStreamName);	
		return file.length();
	}
	
}
