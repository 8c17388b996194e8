package com.dortaro.educloud.api.http;

/**
 * HTTP头名称
 **/
public final class HttpHeaderNames {
	/** 接受内容类型头 **/
	public final static String ACCEPT 		= "Accept";
	
	/** 软件cookie头 **/
	public final static String COOKIE 		= "Set-Cookie";
	
	/** 内容类型头 **/
	public final static String CONTENT_TYPE = "Content-Type";
	
	/** 用户SessionCookie **/
	public final static String SESSION_COOKIE = "JSESSIONID";
}
