/*
 * Runs one request through its transport: connect, read the status code, pick the body stream,
 * then gather cookies and content type into an HttpResponse.
 */
package com.dortaro.educloud.api.http;

import com.dortaro.educloud.api.ApiException;

import java.io.InputStream;

/**
 * Http请求
 **/
public final class HttpRequest {
	private HttpTransport _transport = null; 
	
	/**
	 * 构造函数
	 * @param transport 传输对象
	 */
	HttpRequest(HttpTransport transport){
		_transport = transport;
	}
	
	/**
	 * 执行Http请求
	 * @return Http反馈
	 */
	public HttpResponse execute() throws ApiException {
		int responseCode = -1;
		InputStream inputStream = null;
		
		_transport.connect();
		responseCode = _transport.getResponseCode();
		// Status 400 takes the error stream so the server's error body stays readable; any other
		// code reads the normal input stream.
		if(responseCode == 400) // bad request
			inputStream = _transport.getErrorStream();
		else
			inputStream = _transport.getInputStream();
		String cookies = _transport.getCookies();
		String contentType = _transport.getContextType();
		return new HttpResponse(inputStream, responseCode,cookies,contentType);
	}
}
