package com.dortaro.educloud.api.http;

import com.dortaro.educloud.api.ApiException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Http请求工厂可用于创建请求
 **/
public final class HttpRequestFactory {
	private static final String ContentType_Form = "application/x-www-form-urlencoded";
	/**
	 * Null means requests carry no Authorization header and caller headers pass through unchanged.
	 */
	private String accessToken = null;
	private HttpTransport httptrans = null;
	
	/**
	 * 构造函数
	 * @param transport 传输对象
	 */
	public HttpRequestFactory(HttpTransport transport) {
		httptrans = transport;
	}
	
	/**
	 * 内部构造函数，不对外开放
	 * @param accessToken 请求令牌
	 * @param transport   请求令牌对应的传输对象
	 */
	HttpRequestFactory(String accessToken, HttpTransport transport) {
		this.httptrans = transport;
		this.accessToken = accessToken;
	}
	
	/**
	 * 构建Post请求
	 * 
	 * @param url
	 *            请求地址
	 * @param data
	 *            要发送的数据字节矩阵，可能不包含任何字节(empty)。
	 * @return 请求对象
	 * @throws ApiException
	 */
	public HttpRequest buildPostRequest(String url, byte[] data) throws ApiException {
		// The cast makes the varargs parameter null itself rather than an array holding one null.
		return buildPostRequest(url, data, ContentType_Form, (String[]) null);
	}

	/**
	 * 构建Post请求
	 * 
	 * @param url
	 *            请求地址
	 * @param data
	 *            要发送的数据字节矩阵，可能不包含任何字节(empty)。
	 * @param contentType
	 *            数据类型
	 * @return 请求对象
	 * @throws ApiException
	 */
	public HttpRequest buildPostRequest(String url, byte[] data, String contentType, String... headers)
			throws ApiException {
		// A null body maps to length 0; it is skipped entirely and never written.
		return buildPostRequest(url, data, 0, (data == null ? 0 : data.length), contentType,
				headers);
	}
	
    /**
     * Build a post request.
     * @param url The requested URL
     * @param data The data bytes to send, may contain no bytes(empty).
     * @param off The start offset of data in bytes.
     * @param len The length of the data bytes to send.
     * @param contentType The content type of data
     * @param headers The headers to add.
     * @return HttpRequest
     */
    public HttpRequest buildPostRequest(String url, byte[] data, int off, 
            int len, String contentType, String... headers)  throws ApiException{
        String[] params = fillToken(headers);
        HttpRequest hreq = httptrans.buildRequest(url, "POST", contentType, params);
        // The body is written and the stream closed while the request is built, before execute
        // connects. A null body opens no output stream, but an empty array still does.
        if(data != null){
            // The stream is closed on a failed write too.
            try (OutputStream ost = httptrans.getOutputStream()) {
				// Out-of-range off or len throw an unchecked IndexOutOfBoundsException, which is
				// not wrapped in ApiException.
				ost.write(data, off, len);
			} catch (IOException e) {
				throw ApiException.error(ApiException.BuidPostRequestException, e);
			}
        }
        return hreq;
    }
    
    /**
     * Build a put request.
     * @param url The requested URL
     * @param data The data bytes to send, may contain no bytes(empty).
     * @return HttpRequest
     * @throws ApiException 
     */
    public HttpRequest buildPutRequest(String url, byte[] data) throws ApiException{
        return buildPutRequest(url, data, ContentType_Form, (String[]) null);
    }

    /**
     * Build a put request.
     * @param url The requested URL
     * @param data The data bytes to send, may contain no bytes(empty)
     * @param contentType The content type of data
     * @param headers The headers to add.
     * @return HttpRequest
     */
    public HttpRequest buildPutRequest(String url, byte[] data, String contentType, String... headers) 
    throws ApiException{
    	return buildPutRequest(url, data, 0, (data == null ? 0 : data.length), contentType,
                headers);
    }
    
    /**
     * Build a put request.
     * @param url The requested URL
     * @param data The data bytes to send, may contain no bytes(empty)
     * @param off The start offset of data in bytes.
     * @param len The length of the data bytes to send.
     * @param contentType The content type of data
     * @param headers The headers to add.
     * @return HttpRequest
     */
    public HttpRequest buildPutRequest(String url, byte[] data, int off, 
            int len, String contentType, String... headers) throws ApiException {
        String[] params = fillToken(headers);
        HttpRequest hreq= httptrans.buildRequest(url, "PUT", contentType, params);
        if(data != null){
            try (OutputStream ost = httptrans.getOutputStream()) {
				ost.write(data, off, len);
			} catch (IOException e) {
				// PUT write failures carry the same code as POST write failures.
				throw ApiException.error(ApiException.BuidPostRequestException, e);
			}
        }
        return hreq;
    }
    
	/**
	 * 构建Get请求
	 * 
	 * @param url
	 *            请求地址
	 * @return 请求对象
	 */
	public HttpRequest buildGetRequest(String url) throws ApiException {
		// GET requests also declare the form content type by default.
		return buildGetRequest(url, ContentType_Form, (String[]) null);
	}

	/**
	 * 构建Get请求
	 * 
	 * @param url
	 *            请求地址
	 * @return 请求对象
	 */
	public HttpRequest buildGetRequest(String url, String contentType, String... headers)
			throws ApiException {
		String[] params = fillToken(headers);
		HttpRequest hreq = httptrans.buildRequest(url, "GET",
				contentType, params);
		return hreq;
	}
	
	/**
	 * 构建Delete请求
	 * 
	 * @param url
	 *            请求地址
	 * @return 请求对象
	 * @throws ApiException
	 */
	public HttpRequest buildDeleteRequest(String url) throws ApiException {
		return buildDeleteRequest(url, ContentType_Form,
				(String[]) null);
	}

	/**
	 * 构建Delete请求如需填充Token将以Header的形式加在请求中
	 * 
	 * @param url
	 *            请求地址
	 * @return 请求对象
	 */
	public HttpRequest buildDeleteRequest(String url, String contentType, String... headers)
			throws ApiException {
		String[] params = fillToken(headers);
		HttpRequest hreq = httptrans.buildRequest(url,
				"DELETE", contentType, params);

		return hreq;
	}

    /**
     * With a token the result is [Authorization, "Bearer <token>", caller headers...]; e.g. one
     * caller pair (2 entries) gives 4. Without a token the caller's array, possibly null, is
     * returned as is. Entries must stay in name/value pairs, since the transport reads them two at
     * a time.
     */
    private String[] fillToken(String[] headers) {
    	String[] params = null;
        if(accessToken != null){
            // prepend the Authorization header for the token.
            if(headers != null){
                params = new String[headers.length + 2];
            }else{
            	params = new String[2];
            }
            params[0] = "Authorization";
            params[1] = new StringBuilder("Bearer ").append(accessToken).toString();
            if(headers != null){
                System.arraycopy(headers, 0, params, 2, headers.length);
            }
        }else{
        	params = headers;
        }
        return params;
    }
}
