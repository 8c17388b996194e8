/*
 * Implements the transport on java.net URL connections. Each request factory gets a clone of this
 * object, so keystore settings made beforehand carry over to it. buildRequest opens and configures
 * one connection and stores it in a field that the output, connect, status, stream and header
 * calls all read, so those calls only work after buildRequest. For https URLs it first builds a
 * TLS context from the configured key and trust stores and installs it as the JVM-wide default
 * socket factory.
 */
package com.dortaro.educloud.api.http;

import com.dortaro.educloud.api.ApiException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * 基于UrlConnection的Http传输对象
 **/
public final class UrlConnectionTransport extends HttpTransport implements Cloneable {
	/**
	 * Connection from the most recent buildRequest; a new buildRequest call replaces it.
	 */
	private URLConnection httpconn = null;

	private String keystoreFile = null;
	private String keystorePass = null;
	private String truststoreFile = null;
	private String truststorePass = null;
	
    @Override
    public void setKeystore(String keystoreFile, String keystorePass) {
        // One store then serves as both key store and trust store.
        setKeystore(keystoreFile, keystorePass, keystoreFile, keystorePass);
    }

    @Override
    public void setKeystore(String keystoreFile, String keystorePass, 
            String truststoreFile, String truststorePass) {
        this.keystoreFile = keystoreFile;
        this.keystorePass = keystorePass;
        this.truststoreFile = truststoreFile;
        this.truststorePass = truststorePass;
    }
	
	@Override
	public HttpRequestFactory createRequestFactory(String accessToken) throws ApiException {
		try {
			// Object.clone copies field values, so the factory's transport starts with this
			// object's keystore paths, passwords and current connection reference.
			UrlConnectionTransport trans = (UrlConnectionTransport) this.clone();
			HttpRequestFactory hrf = new HttpRequestFactory(accessToken,
					trans);
			return hrf;
		} catch (CloneNotSupportedException e) {
			throw ApiException.error(ApiException.CreateRequestFactoryException, e);
		}
	}

	@Override
	public HttpRequestFactory createRequestFactory() throws ApiException {
		try {
			UrlConnectionTransport trans = (UrlConnectionTransport) this.clone();
			HttpRequestFactory hrf = new HttpRequestFactory(trans);
			return hrf;
		} catch (CloneNotSupportedException e) {
			throw ApiException.error(ApiException.CreateRequestFactoryException, e);
		}
	}

	@Override
	HttpRequest buildRequest(String url, String requestMethod,
			String requestContentType, String... headers) throws ApiException {
		boolean isSecurity = false;
		try {
		    // Lowercasing only drives the scheme check; the original url is what gets opened.
		    String surl = url.toLowerCase();
		    if(surl.startsWith("https://")){
		        isSecurity = true;
		    }else{
				isSecurity = false;
		    }
			if(isSecurity) {
				// TLS setup runs before openConnection so the new HttpsURLConnection picks up the
				// default socket factory installed here.
				initHttpsUrlConnection();
			}
			URL oURL = new URL(url);
			URLConnection c = oURL.openConnection();
			if(isSecurity) {
				httpconn = (HttpsURLConnection) c;
			} else {
				// A URL whose connection is not HTTP, such as ftp:, fails this cast and is
				// reported as BuildRequestException.
				httpconn = (HttpURLConnection) c;
			}
			// 必须添加
			httpconn.addRequestProperty(HttpHeaderNames.CONTENT_TYPE, requestContentType);
			// headers 按 名称、值 成对排列
			if (headers != null) {
				for (int i = 0; i < headers.length; i++) {
					// Headers come as name, value pairs; ++i moves to the value and the loop step
					// to the next name, so an odd count raises an index error that is rethrown as
					// BuildRequestException.
					httpconn.addRequestProperty(headers[i], headers[++i]);
				}
			}

			((HttpURLConnection) httpconn).setRequestMethod(requestMethod);

			// The request keeps this transport, not the connection, so execute works on whatever
			// httpconn holds at that moment.
			return new HttpRequest(this);
		} catch (Exception e) {
			throw ApiException.error(ApiException.BuildRequestException, e);
		}
	}

	@Override
	InputStream getInputStream() throws ApiException {
		try {
			return httpconn.getInputStream();
		} catch (IOException e) {
			throw ApiException.error(ApiException.GetInputStreamException, e);
		}
	}

	@Override
	void connect() throws ApiException {
		try {
			httpconn.connect();
		} catch (IOException e) {
			throw ApiException.error(ApiException.ConnectionException, e);
		}
	}

	@Override
	OutputStream getOutputStream() throws ApiException {
		try {
			// HttpURLConnection hands out an output stream only after doOutput is enabled.
			httpconn.setDoOutput(true);
			return httpconn.getOutputStream();
		} catch (IOException e) {
			throw ApiException.error(ApiException.GetOutputStreamException, e);
		}
	}

	@Override
	int getResponseCode() throws ApiException {
		try {
			return ((HttpURLConnection) httpconn).getResponseCode();
		} catch (IOException e) {
			throw ApiException.error(ApiException.GetResponseCodeException, e);
		}
	}

	@Override
	InputStream getErrorStream() throws ApiException {
		try {
			// The result can be null when the server sent no error body; HttpResponse then gets a
			// null stream.
			return ((HttpURLConnection) httpconn).getErrorStream();
		} catch (Exception e) {
			throw ApiException.error(ApiException.GetErrorStreamException, e);
		}
	}

	@Override
	String getCookies() throws ApiException {
		return httpconn.getRequestProperty(HttpHeaderNames.SESSION_COOKIE);
	}

	@Override
	String getContextType() throws ApiException {
		return httpconn.getContentType();
	}

	/**
	 * 获取keystore信息
	 * 
	 * @param password 证书密码
	 * @param keyStorePath 证书路径
	 * @return 证书
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws IOException
	 */
	private KeyStore getKeyStore(String password, String keyStorePath) throws KeyStoreException,
			NoSuchAlgorithmException, CertificateException, IOException {
		KeyStore ks = null;
		InputStream is = null;

		try {
			// The path is resolved as a classpath resource next to this class; a missing resource
			// gives a null stream, and KeyStore.load with null creates an empty store.
			ks = KeyStore.getInstance("JKS");
			is = UrlConnectionTransport.class.getResourceAsStream(keyStorePath);
			ks.load(is, password.toCharArray());
		} finally {
			if (is != null) {
				is.close();
			}
		}
		return ks;
	}

	/**
	 * 获取安全连接上下文环境
	 * 
	 * @return 安全连接上下文环境
	 * @throws Exception
	 */
	private SSLContext getSSLContext() throws Exception {
		// These properties are set for the whole JVM; a null path or password throws here, so
		// https requests need setKeystore first.
		System.setProperty("javax.net.ssl.keyStore", keystoreFile);
		System.setProperty("javax.net.ssl.keyStorePassword", keystorePass);
		
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory
				.getDefaultAlgorithm());
		KeyStore keyStore = getKeyStore(keystorePass, keystoreFile);
		keyManagerFactory.init(keyStore, keystorePass.toCharArray());
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
				.getDefaultAlgorithm());
		KeyStore trustStore = getKeyStore(truststorePass, truststoreFile);
		trustManagerFactory.init(trustStore);

		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
		return ctx;
	}

	/**
	 * 安全连接初始化
	 * 
	 * @throws Exception
	 */
	private void initHttpsUrlConnection() throws Exception {
		SSLContext sslContext = getSSLContext();
		if (sslContext != null) {
			// The default factory is process-wide and applies to every HttpsURLConnection opened
			// later, including those of other transports.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		}
	}
}
