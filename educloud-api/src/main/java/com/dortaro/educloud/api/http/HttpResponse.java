/*
 * Holds an executed request's status code, cookie string, content type and raw body stream, and
 * can decode that stream into a String.
 */
package com.dortaro.educloud.api.http;

import com.dortaro.educloud.api.ApiException;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Http反馈内容类<br/>
 * HTTP输入流可以通过getInputStream()获取，不推荐使用
 */
public final class HttpResponse {
	private int responseCode = 200;
	private String cookies = "";
	private String contentType = "";
	private InputStream is = null;

	HttpResponse(InputStream is, int responseCode, String cookies, String contentType) {
		this.is = is;
		this.responseCode = responseCode;
		this.cookies = cookies;
		this.contentType = contentType;
	}

	/**
	 * 获取Cookies
	 * 
	 * @return cookie字符串。如果没有，则为空
	 */
	public String getCookies() {
		return cookies;
	}

	/**
	 * 获取contentType
	 * 
	 * @return contentType字符串
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * 获得HTTP反馈码
	 * 
	 * @return 反馈码
	 */
	public int getResponseCode() {
		return responseCode;
	}
	/**
	 * 获取服务器端返回的字符串内容
	 * @param charset 内容编码
	 * @return 字符串内容
	 * @throws ApiException 
	 */
	public String getContent(String charset) throws ApiException {
		try {
			if (charset == null) {
				// With no charset given, it comes from the content type: 'text/html; charset=GBK'
				// yields '=GBK' after 'charset', and splitting on '=' gives 'GBK'; otherwise utf-8
				// is used.
				int cs0 = contentType.indexOf("charset");
				if (cs0 > 0) {
					charset = contentType.substring(cs0 + 7).split("=")[1].trim();
				} else {
					charset = "utf-8";
				}
			}
			Reader reader = new InputStreamReader(is, charset);
			StringBuilder sb = new StringBuilder();
			try {
				char[] tmp = new char[4096];
				int l;
				while ((l = reader.read(tmp)) != -1) {
					sb.append(tmp, 0, l);
				}
			} finally {
				// Closing the reader also closes the body stream, so a second getContent call
				// finds it closed.
				reader.close();
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure, such as an unknown charset name, a null stream or a null content type,
			// is rethrown with GetContentException.
			throw ApiException.error(ApiException.GetContentException, e);
		}
	}

	/**
	 * 获取InputStream对象（高级用法）
	 * 
	 * @return InputStream对象.
	 */
	public InputStream getInputStream() {
		return is;
	}
}
