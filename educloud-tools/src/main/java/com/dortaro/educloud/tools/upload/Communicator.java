/*
 * Talks to two HTTP services to upload one resource. open logs in with the configured user and
 * password, trading them for an OAuth access token, and keeps a request factory that carries that
 * token. newResource and sendResource build their requests from that factory, so open must run
 * first. newResource registers the resource and stores the server's id, md5 and resume position on
 * it, and sendResource then posts the packed bytes chunk by chunk against that id. close drops the
 * factory and every configuration value, so a closed instance is not reused.
 */
package com.dortaro.educloud.tools.upload;

import com.dortaro.educloud.api.http.HttpRequest;
import com.dortaro.educloud.api.http.HttpRequestFactory;
import com.dortaro.educloud.api.http.HttpResponse;
import com.dortaro.educloud.api.http.HttpTransport;
import com.dortaro.educloud.api.http.UrlConnectionTransport;
import com.dortaro.educloud.api.oauth.AccessTokenRequest;
import com.dortaro.educloud.api.oauth.AccessTokenResponse;
import com.dortaro.educloud.api.oauth.OAuth2Params;
import com.dortaro.educloud.api.oauth.OAuth2URL;
import com.dortaro.educloud.tools.core.Resource;

import java.net.URLEncoder;
import java.util.Map;

import org.codehaus.jettison.json.JSONObject;

public class Communicator {
	
	/**
	 * Null until open succeeds; newResource and sendResource dereference it.
	 */
	private HttpRequestFactory secfactory = null;
	
	/**
	 * Base prefix: "ecdas" is appended with no separator, so the value must end in '/'; the same
	 * holds for rssUrl with "ecrss".
	 */
	private String dasUrl = null;
	
	private String rssUrl = null;
	
	private String keyFile = null;
	
	private String keyPass = null;
	
	private String user = null;
	
	private String passwd = null;
	
	/**
	 * Reads six keys; a key missing from the map leaves that field null.
	 */
	public Communicator(Map<String,String> configs) {
		dasUrl = configs.get("dasPointEnd");
		rssUrl = configs.get("rssPointEnd");
		keyFile = configs.get("dasKeystoreFile");
		keyPass = configs.get("dasKeystorePass");
		user = configs.get("user");
		passwd = configs.get("passwd");
	}
	
	/**
	 * 通过用户名和密码得到accesstoken
	 * 打开会话
	 * @throws Exception 创建失败将抛出异常
	 */
	public void open() throws Exception {
		// The keystore is set on the transport before any factory is created from it.
		HttpTransport trans = new UrlConnectionTransport();
		trans.setKeystore(keyFile, keyPass);
		HttpRequestFactory factory = trans.createRequestFactory();
		
		String dasEndPoint = dasUrl +"ecdas";
		// Fixed client id; the callback URL is the endpoint itself.
		String client_id = "dortaro-cloud-resource-tools";
		String callback_url = dasEndPoint;
		String accessTokenUrl = OAuth2URL.getAccessTokenRequestUrl(dasEndPoint, client_id, callback_url);
		String params = OAuth2Params.getParamsByPass(user, passwd);
		AccessTokenResponse tokenResponse =
				AccessTokenRequest.getAccessToken(factory, accessTokenUrl, params);
		String accessToken = null;
		// On error the method throws before any token factory is kept, so secfactory stays null
		// and the later calls cannot proceed.
		if(tokenResponse.hasError) {
			throw new Exception(tokenResponse.error);
		}
		accessToken = tokenResponse.accessToken;
		
		// A second factory from the same transport, this one bound to the token.
		secfactory = trans.createRequestFactory(accessToken);
	}
	
	/**
	 * 关闭会话
	 */
	public void close() {
		secfactory = null;
		dasUrl = null;
		rssUrl = null;
		keyFile = null;
		keyPass = null;
		user = null;
		passwd = null;
	}
	
	/**
	 * 上传新资源
	 * @param res 资源数据
	 * @throws Exception 创建失败将抛出异常
	 */
	public void newResource(Resource res) throws Exception {
		String rssEndPoint = rssUrl +"ecrss/resource";
		// URL-encoded as UTF-8 so it fits in a header; for example, a space becomes '+'.
		String filename = URLEncoder.encode(res.getName(),"utf-8");
		
		HttpRequest httpreq = secfactory.buildGetRequest(
				rssEndPoint,
				"application/x-www-form-urlencoded", 
				new String[]{
						"File-Name",filename,
						"File-Size",String.valueOf(res.getLength())
				});
		HttpResponse httpres = httpreq.execute();
		// Any code other than 200 throws with the response body as its message; a 200 whose
		// success flag is not true returns without touching res.
		if(httpres.getResponseCode() == 200) {
			String content = httpres.getContent("utf-8");
			JSONObject obj = new JSONObject(content);
			Object success = obj.get("success");
			if(success.equals(Boolean.TRUE)) {
				JSONObject jsono = (JSONObject)obj.get("result");
				String id = (String)jsono.get("id");
				String md5 = (String)jsono.get("md5");
				// position is the byte count the server already holds; stored as the sent offset,
				// it lets the upload loop resume from there.
				Integer position = (Integer)jsono.get("position");
				res.setMd5(md5);
				res.setResId(id);
				res.setSended(position);
			}
		} else {
			throw new Exception(httpres.getContent("utf-8"));
		}
	}

	/**
	 * 发送资源
	 * @param buf 数据
	 * @param seek 定位
	 * @param len 数据长度
	 * @param res 资源数据
	 * @param rules 规则
	 * @return true 成功
	 * @throws Exception 发送失败将抛出异常
	 */
	public boolean sendResource(byte[] buf, int seek, int len, Resource res,
			String rules) throws Exception {
		String rssEndPoint = rssUrl +"ecrss/resource/"+res.getResId();
		
		// Example: seek 64000, len 64000 and length 150000 give "64000-128000/150000"; the end is
		// seek plus len.
		String contentRange = seek+"-"+(seek+len)+"/"+res.getLength();
		String fileName = URLEncoder.encode(res.getName(),"utf-8");
		// getMd5 must already be set, normally by newResource; URLEncoder.encode throws
		// NullPointerException on null.
		String md5 = URLEncoder.encode(res.getMd5(),"utf-8");
		String desc = res.getDescription() != null ? URLEncoder.encode(res.getDescription(),"utf-8") : "";
		
		// A type that matches none of the four constants is sent as an empty Type-Code.
		String type = "";
		if(res.getType() == Resource.COURSE_TYPE) {
			type = "COURSE";
		} else if(res.getType() == Resource.EXAM_TYPE) {
			type = "EXAM";
		} else if(res.getType() == Resource.EVALUATION_TYPE) {
			type = "EVALUATION";
		} else if(res.getType() == Resource.SURVEY_TYPE) {
			type = "SURVEY";
		}
		
		// Only buf[0..len) is sent, whatever the buffer's size.
		HttpRequest httpreq = secfactory.buildPostRequest(
				rssEndPoint,
				buf,0,len,
				"application/octet-stream", 
				new String[]{
				"Content-Range",contentRange,
				"Type-Code",type,
				"File-Name",fileName,
				"File-Md5",md5,
				"Description",desc,
				"Course-Length",String.valueOf(res.getAlltime()),
				"Question-Num",String.valueOf(res.getQueNum()),
				"Rules",rules,
				"Publish-Range",res.getOrgId()
		});
		
		HttpResponse httpres = httpreq.execute();
		int code = httpres.getResponseCode();
		// Only 200 counts as sent; other codes return false rather than throwing, which leaves the
		// caller to stop.
		if(code == 200) {
			return true;
		} 
		return false;
	}
	
}
