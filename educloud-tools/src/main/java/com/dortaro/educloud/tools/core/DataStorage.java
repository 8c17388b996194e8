/*
 * Keeps the program's local data in an H2 database file under a works directory, plus settings
 * read once from services.properties on the classpath. getInstance hands out one shared instance.
 * open must run before any other database method, since every query uses the connection it sets,
 * and close ends that connection. The resources table stores Resource records through load,
 * insert, update and delete. The config table holds key-value pairs that loadConfigs seeds and
 * extends and saveConfig updates. Read methods wrap failures in RuntimeException, while write
 * methods only print them.
 */
package com.dortaro.educloud.tools.core;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

//数据仓库
public class DataStorage {
	
	private static DataStorage data;
	/**
	 * Static and filled on the first getInstance call; loadConfigs reads the endpoint and keystore
	 * entries from it.
	 */
	private static Properties props=new Properties();
	/**
	 * Null until open succeeds.
	 */
	private Connection conn=null;
	
	private DataStorage() {
	}
	
	/**
	 * Creates the instance on the first call only; an IOException while loading the properties is
	 * printed and the instance is still returned.
	 */
	public static DataStorage getInstance() {
		if(data==null) {
			data=new DataStorage();
			try {
				props.load(DataStorage.class.getResourceAsStream("/services.properties"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}
	
	public void open() {
		Statement stmt=null;
		try {
			Class.forName("org.h2.Driver");
			File root=new File("works");
			// Resolved against the current working directory, so when started from /opt/app the
			// URL becomes jdbc:h2:file:/opt/app/works/data.
			String workdir=root.getAbsolutePath();
			conn=DriverManager.getConnection("jdbc:h2:file:"+workdir+"/data","sa","");
			stmt=conn.createStatement();
			// Both tables use "if not exists", so open can run against an existing file without
			// losing data.
			createTables(stmt);
		} catch (Exception e) {
			// Any failure, including a missing driver class, surfaces as an unchecked exception.
			throw new RuntimeException("数据文件打开失败",e);
		}finally {
			if(stmt!=null) {
				try {
					stmt.close();
				} catch (Exception e) {}
			}
		}
	}
	
	public void close() {
		try {
			if(conn!=null) {
				conn.close();
			}
		} catch (Exception sqle) {
			sqle.printStackTrace();
		}
	}
	
	private void createTables(Statement stmt) throws SQLException {
		// id is the primary key, so insertResources fails on a repeated id.
		stmt.execute("create table if not exists resources(id varchar(255) PRIMARY KEY, name varchar(255),  type int, image varchar(1023),status int, sended int"
				+ ", length int, alltime int,quenum int, catalog1 varchar(255), catalog2 varchar(255) , msg varchar(255),resId varchar(255) , md5 varchar(255)"
				+ ", description varchar(1023),createtime varchar(31) , orgId varchar(255))");
		// key is the primary key; saveConfig updates rows here but never adds one.
		stmt.execute("create table  if not exists config(key varchar(255) PRIMARY KEY,val varchar(255) )");
	}
	
	/*---------------------------------------------------
	 * 资源表操作
	 ---------------------------------------------------*/
	public Vector<Resource> loadResources(){
		Vector<Resource> vres=new Vector<>();
		Statement stmt=null;
		ResultSet rs=null;
		try {
			stmt=conn.createStatement();
			rs=stmt.executeQuery("select * from resources");
			// Each row becomes a new Resource in the order the query returns them; an empty table
			// gives an empty vector.
			while(rs.next()) {
				String id=rs.getString("id");
				Resource res=new Resource(id);
				
				String name=rs.getString("name");
				int    type=rs.getInt("type");
				String image=rs.getString("image");
				int    status=rs.getInt("status");
				int    sended=rs.getInt("sended");
				int	   length=rs.getInt("length");
				long alltime=rs.getLong("alltime");
				
				int queNum=rs.getInt("quenum");
				String catalog1=rs.getString("catalog1");
				String catalog2=rs.getString("catalog2");
				String createtime=rs.getString("createtime");
				String msg=rs.getString("msg");
				
				String resId=rs.getString("resId");
				String md5=rs.getString("md5");
				String orgId=rs.getString("orgId");
				String description=rs.getString("description");
				
				res.setName(name);
				res.setType(type);
				res.setImagePath(image);
				res.setStatus(status);
				res.setSended(sended);
				res.setLength(length);
				res.setAlltime(alltime);
				
				res.setQueNum(queNum);
				res.setCatalog1(catalog1);
				res.setCatalog2(catalog2);
				res.setMsg(msg);
				res.setCreateTime(createtime);
				res.setResId(resId);
				
				res.setMd5(md5);
				res.setDescription(description);
				res.setOrgId(orgId);
				
				vres.add(res);
			}
			return vres;
		} catch (Exception e) {
			throw new RuntimeException("数据加载失败",e);
		}finally {
			if(rs!=null) {
				try {
					rs.close();
				} catch (Exception e) {}
			}
			if(stmt!=null) {
				try {
					stmt.close();
				} catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Leaves type, image, alltime and createtime unchanged; quenum follows an edited paper. An id
	 * with no row updates nothing, and errors are printed rather than thrown.
	 */
	public void updateResources(Resource resource) {
		PreparedStatement stmt=null;
		try{
			stmt=conn.prepareStatement("update resources set name=?,status=?,sended=?,length=?,catalog1=?, catalog2=?,msg=?,resId=?,md5=?,description=?,orgId=? where id=?");
			stmt.setString(1, resource.getName());
			stmt.setInt(2, resource.getStatus());
			stmt.setInt(3, resource.getSended());
			stmt.setInt(4, resource.getLength());
			stmt.setString(5, resource.getCatalog1());
			stmt.setString(6, resource.getCatalog2());
			stmt.setString(7, resource.getMsg());
			stmt.setString(8, resource.getResId());
			stmt.setString(9, resource.getMd5());
			stmt.setString(10, resource.getDescription());
			stmt.setString(11, resource.getOrgId());
			stmt.setString(12, resource.getId());
			stmt.executeUpdate();
			// The first statement is closed here before the variable is reused, since the finally
			// block can only reach the second one.
			stmt.close();
			stmt=conn.prepareStatement("update resources set quenum=? where id=?");
			stmt.setInt(1, resource.getQueNum());
			stmt.setString(2, resource.getId());
			stmt.executeUpdate();
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			if(stmt!=null) {
				try {
					stmt.close();
				} catch (Exception e2) {}
			}
		}
	}
	
	/**
	 * resId, md5 and description are not in the insert; the updateResources that follows it writes
	 * them. A duplicate id fails the primary key, and the error is only printed.
	 */
	public void insertResources(Resource resource) {
		PreparedStatement stmt=null;
		try{
			// The 14 placeholders follow the setter indices below in column order, so a change to
			// one list must be matched in the other.
			stmt=conn.prepareStatement("insert into resources(id,name,type,image,status,sended, length,alltime,quenum,catalog1, catalog2,msg,createtime,orgId ) values(?,?, ?,?,?,?,?,?,?,?,?,?,?,?)");
			stmt.setString(1, resource.getId());
			stmt.setString(2, resource.getName());
			stmt.setInt(3, resource.getType());
			stmt.setString(4, resource.getImagePath());
			stmt.setInt(5, resource.getStatus());
			stmt.setInt(6, resource.getSended());
			stmt.setInt(7, resource.getLength());
			stmt.setLong(8, resource.getAlltime());
			stmt.setInt(9, resource.getQueNum());
			stmt.setString(10, resource.getCatalog1());
			stmt.setString(11, resource.getCatalog2());
			stmt.setString(12, resource.getMsg());
			stmt.setString(13, resource.getCreateTime());
			stmt.setString(14, resource.getOrgId());
			stmt.executeUpdate();
			updateResources(resource);
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			if(stmt!=null) {
				try {
					stmt.close();
				} catch (Exception e2) {}
			}
		}
	}
	
	public void deleteResource(String id) {
		PreparedStatement stmt=null;
		try{
			// An id with no row deletes nothing.
			stmt=conn.prepareStatement("delete from resources where id=?");
			stmt.setString(1, id);
			stmt.executeUpdate();
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			if(stmt!=null) {
				try {
					stmt.close();
				} catch (Exception e2) {}
			}
		}
	}
	
	/**
	 * 配置表
	 */
	public void saveConfig(String key,String val) {
		// Null or whitespace-only values are ignored, leaving any stored value as it was.
		if(val==null || "".equals(val.trim())) {
			return;
		}
		PreparedStatement stmt=null;
		try{
			// Update only: a key with no row is not stored, so the key must already exist, for
			// example from the defaults seeded by loadConfigs.
			stmt=conn.prepareStatement("update config set val=? where key=?");
			stmt.setString(1, val);
			stmt.setString(2, key);
			stmt.executeUpdate();
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			if(stmt!=null) {
				try {
					stmt.close();
				} catch (Exception e2) {}
			}
		}
	}
	
	public Map<String,String> loadConfigs(){
		Map<String,String> attrs=new HashMap<>();
		Statement stmt=null;
		ResultSet rs=null;
		try {
			stmt=conn.createStatement();
			rs=stmt.executeQuery("select * from config");
			while(rs.next()) {
				String k=rs.getString("key");
				String v=rs.getString("val");
				attrs.put(k, v);
			}
			// Defaults are written only when the table has no rows at all. They are written after
			// the result set has been read to the end, because executing on the same Statement
			// closes its current ResultSet.
			if(attrs.isEmpty()) {
				setDefaultConfig(stmt,attrs,"dasUrl","https://das.example:80");
				setDefaultConfig(stmt,attrs,"rssUrl","http://rss.example:80");
				setDefaultConfig(stmt,attrs,"user","");
				setDefaultConfig(stmt,attrs,"passwd","");
				setDefaultConfig(stmt,attrs,"course_record_keyboard_enable","true");
				setDefaultConfig(stmt,attrs,"course_record_start_key","116");
				setDefaultConfig(stmt,attrs,"course_record_stop_key","27");
			}
			// This entry and the four property-derived ones below live only in the returned map
			// and are never written to the table; they overwrite any stored row with the same key.
			attrs.put("version", "1.3");
			
			String dasPointEnd=props.getProperty("dortaro.jianxue.das_pointend");
			// Ensures a trailing slash, so a value ending in "api" becomes "api/", while "api/" is
			// left as it is.
			if(!dasPointEnd.endsWith("/")) {
				dasPointEnd+="/";
			}
			attrs.put("dasPointEnd",dasPointEnd);
			
			String rssPointEnd=props.getProperty("dortaro.jianxue.rss_pointend");
			if(!rssPointEnd.endsWith("/")) {
				rssPointEnd+="/";
			}
			attrs.put("rssPointEnd",rssPointEnd);
			
			String dasKeystoreFile=props.getProperty("dortaro.jianxue.das_keystore_file");
			attrs.put("dasKeystoreFile",dasKeystoreFile);
			
			String dasKeystorePass=props.getProperty("dortaro.jianxue.das_keystore_pass");
			attrs.put("dasKeystorePass",dasKeystorePass);
			
			return attrs;
		} catch (Exception e) {
			throw new RuntimeException("数据加载失败",e);
		}finally {
			if(rs!=null) {
				try {
					rs.close();
				} catch (Exception e) {}
			}
			if(stmt!=null) {
				try {
					stmt.close();
				} catch (Exception e) {}
			}
		}
	}
	
	/*
	 * 一级目录 
	 */
	public String[] loadCatalog1() {
		return new String[] {"兴趣","IT技术","职场","语言","生活","健康" };
	}
	
	/*
	 * 二级目录
	 */
	public String[] loadCatalog2(String catalog1) {
		if("IT技术".equals(catalog1)) {
			return new String[] { "Java", "C/C++", "Flash", "Andriod", "iOS", "嵌入式", "互联网", "中间件",
					"操作系统", "其它" };
		}
		// Only "IT技术" has subcategories; every other argument, including null, returns null, so
		// callers must check.
		return null;
	}
	
	/**
	 * 写入默认配置
	 */
	private void setDefaultConfig(Statement stmt,Map<String,String> attrs,String k,String v) throws SQLException {
		// Adds the row through the caller's Statement and also puts it in the map, so the first
		// load returns the defaults as well.
		stmt.executeUpdate("insert into config values('"+k+"','"+v+"')");
		attrs.put(k, v);
	}

	
}
