/*
 * Holds one resource's identity, metadata and upload counters, with getters and setters only. Its
 * integer codes drive ResourceMaker.describe and the upload guard on UPLOADED.
 */
package com.dortaro.educloud.tools.core;

/**
 * 资源: a recorded course or a paper (exam, evaluation, survey) kept under works/&lt;id&gt;/, with its
 * upload state. The fields map one to one onto the resources table of DataStorage.
 */
public class Resource {

	// 资源类型
	public static final int COURSE_TYPE = 1;
	/**
	 * Type codes: describe names 1, 2 and 3 and shows any other value as a survey; non-course
	 * types also show queNum.
	 */
	public static final int EXAM_TYPE = 2;
	public static final int EVALUATION_TYPE = 3;
	public static final int SURVEY_TYPE = 4;

	// 资源状态
	public static final int SAVED = 0;
	/**
	 * Status codes. ERROR is 9, not the next number, and describe shows msg beside it.
	 */
	public static final int PACKAGING = 1;
	public static final int UPLOADING = 2;
	public static final int UPLOADED = 3;
	public static final int ERROR = 9;

	/**
	 * The id has no setter; it names the works/<id> folder and keys the uploaders map, so it must
	 * stay fixed.
	 */
	private String id;
	private String name;
	private int type;
	private String imagePath;
	/**
	 * A new resource starts as SAVED.
	 */
	private int status = SAVED;
	// 已上传的字节数与资源包的总字节数
	private int sended;
	/**
	 * describe divides sended by length for the percentage and shows 0% while length is 0.
	 */
	private int length;
	// 课程时长(毫秒)
	private long alltime;
	/**
	 * Question count of a paper; describe leaves it out for courses.
	 */
	private int queNum;
	private String catalog1;
	private String catalog2;
	private String msg;
	private String createTime;
	private String resId;
	private String md5;
	private String description;
	private String orgId;

	public Resource(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getSended() {
		return sended;
	}

	public void setSended(int sended) {
		this.sended = sended;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public long getAlltime() {
		return alltime;
	}

	public void setAlltime(long alltime) {
		this.alltime = alltime;
	}

	public int getQueNum() {
		return queNum;
	}

	public void setQueNum(int queNum) {
		this.queNum = queNum;
	}

	public String getCatalog1() {
		return catalog1;
	}

	public void setCatalog1(String catalog1) {
		this.catalog1 = catalog1;
	}

	public String getCatalog2() {
		return catalog2;
	}

	public void setCatalog2(String catalog2) {
		this.catalog2 = catalog2;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}
}
