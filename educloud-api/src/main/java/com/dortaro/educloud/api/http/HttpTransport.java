package com.dortaro.educloud.api.http;

import com.dortaro.educloud.api.ApiException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Http传输对象
 */
public abstract class HttpTransport {

	/**
	 * 使用Token创建请求工厂对象
	 * 
	 * @param accessToken 请求凭证
	 * @return 请求工厂对象
	 * @throws ApiException
	 */
	public abstract HttpRequestFactory createRequestFactory(String accessToken) throws ApiException;

	/**
	 * 创建请求工厂对象
	 * 
	 * @return 请求工厂对象
	 * @throws ApiException
	 */
	public abstract HttpRequestFactory createRequestFactory() throws ApiException;

	/**
	 * 构建请求HttpRequest对象
	 * 
	 * @param url
	 *            请求地址
	 * @param method
	 *            请求方法
	 * @param requestContentType
	 *            contentType
	 * @param headers
	 *            请求头
	 * @return HttpRequest对象
	 * @throws ApiException 
	 */
	abstract HttpRequest buildRequest(String url,
			String method, String requestContentType, String... headers) throws ApiException;

	/**
	 * 获取下载信息流
	 * 
	 * @return 下载信息流
	 * @throws ApiException 
	 */
	abstract InputStream getInputStream() throws ApiException;

	/**
	 * 连接通道
	 * 
	 * @throws ApiException 
	 */
	abstract void connect() throws ApiException;

	/**
	 * 获取http状态码
	 * 
	 * @return Http状态码
	 * @throws ApiException 
	 */
	abstract int getResponseCode() throws ApiException;

	/**
	 * 获取输出流
	 * 
	 * @return 输出流
	 * @throws ApiException 
	 */
	abstract OutputStream getOutputStream() throws ApiException;

	/**
	 * 获取错误流
	 * 
	 * @return 错误流
	 * @throws ApiException 
	 */
	abstract InputStream getErrorStream() throws ApiException;

	/**
	 * 获取Cookies
	 * 
	 * @return cookie字符串
	 * @throws ApiException 
	 */
	abstract String getCookies() throws ApiException;

	/**
	 * 获取反馈内容类型
	 * 
	 * @return 反馈内容类型
	 * @throws ApiException 
	 */
	abstract String getContextType() throws ApiException;
	
	/**
	 * Set keystore for ssl/tls client authentication.
	 * @param keystoreFile the key-store store the private key of client and for trust server at same time.
	 * @param keystorePass the key-store store password.
	 */
	public abstract void setKeystore(String keystoreFile, String keystorePass);
	
	/**
	 * Set the keystore for ssl/tls client authentication.
	 * @param keystoreFile the key-store file store the private key of client.
	 * @param keystorePass the key-store store password.
	 * @param truststoreFile the key-store file store the security certificate for server.
	 * @param truststorePass the key-store store password for server side.
	 */
	public abstract void setKeystore(String keystoreFile, String keystorePass, 
	        String truststoreFile, String truststorePass);
}
