/*
 * Probes a server by sending one HTTP GET with short timeouts and returning the status code as
 * text, and turns common network, HTTP and SSL failures into ConfigException values with readable
 * messages. validateConnection does the request and catches the failures, while the two private
 * helpers inspect exception messages to pick a more specific code. Some failures end with a null
 * result instead of an exception.
 */
package com.pelrotra.ionreporter.util;

import com.pelrotra.ionreporter.exceptions.ConfigException;
import com.pelrotra.ionreporter.exceptions.ConfigException.ExceptionCode;

import java.net.URI;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class ConnectionUtil {

	/**
	 * Milliseconds, used alike for the socket read, connection and pool-lease timeouts.
	 */
	static final int TIMEOUTMILLISEC = 3000;	


	public String validateConnection(URI uri) throws Exception {

		String response = null;
		try {

			CloseableHttpClient httpClient = HttpClients.createDefault();

			RequestConfig requestConfig = RequestConfig.custom()
					.setSocketTimeout(TIMEOUTMILLISEC)
					.setConnectTimeout(TIMEOUTMILLISEC)
					.setConnectionRequestTimeout(TIMEOUTMILLISEC)
					.build();	

			HttpGet httpget = new HttpGet(uri);	
			httpget.setConfig(requestConfig);

			CloseableHttpResponse httpResponse = httpClient.execute(httpget);
			// execute returns the response for any status, so e.g. a 404 reply yields "404" rather
			// than an exception.
			response = ""+httpResponse.getStatusLine().getStatusCode();


		} catch (IllegalArgumentException illegalArgumentException) { 
			// Only the port-range message is mapped; any other IllegalArgumentException ends the
			// method with a null result.
			if(illegalArgumentException.getMessage().contains("port out of range")) {
				throw new ConfigException(ExceptionCode.INVALID_PORT_EXCEPTION_ERROR_CODE);
			}
		} catch (NoHttpResponseException noHttpResponseException) {
			throw new ConfigException(ExceptionCode.NOHTTP_RESPONSE_EXCEPTION_ERROR_CODE);
		}catch (HttpResponseException httpResponseException) {
			// Catch order matters: HttpResponseException is a subclass of ClientProtocolException,
			// and the two SSL subtypes below are subclasses of SSLException, so each must come
			// before its parent or the broader code would be chosen.
			handleHttpResponseException(httpResponseException);
		} catch (HttpHostConnectException httpHostConnectException) {
			handleHttpHostConnectException(httpHostConnectException);
		} catch (ConnectTimeoutException connectTimeoutException) {
			throw new ConfigException(ExceptionCode.CONNECTTIMEOUT_EXCEPTION_ERROR_CODE);
		} catch (UnknownHostException unknownHostException) {
			throw new ConfigException(ExceptionCode.UNKNOWNHOST_EXCEPTION_ERROR_CODE);
		} catch (SSLPeerUnverifiedException sslPeerUnverifiedException) {
			throw new ConfigException(ExceptionCode.SSLPEERUNVERIFIED_EXCEPTION_ERROR_CODE);
		} catch (SSLHandshakeException sslHandshakeException) {

			//Handshake failures are ignored; the response stays null

		} catch (SSLException sslException) {
			throw new ConfigException(ExceptionCode.SSL_EXCEPTION_ERROR_CODE);
		} catch(ClientProtocolException clientProtocolException) {
			throw new ConfigException(ExceptionCode.UNSUPPORTEDPROTOCOL_EXCEPTION_ERROR_CODE);
		} catch (Exception exception) {
			throw exception;
		}
		return response;
	}		

	/**
	 * Compares the trimmed, lower-cased message of the exception's cause: "connection refused" and
	 * "operation timed out" map to their own codes, a null message maps to the general
	 * host-connect code, and any other text returns normally so validateConnection returns null.
	 */
	private void handleHttpHostConnectException(HttpHostConnectException httpHostConnectException) throws ConfigException {

		String msg = httpHostConnectException.getCause().getMessage() != null ? httpHostConnectException.getCause().getMessage().trim().toLowerCase() : null;

		if(msg != null) {
			do {
				if("connection refused".equals(msg)) {
					throw new ConfigException(ExceptionCode.HTTP_HOSTCONNECT_REFUSED_EXCEPTION_ERROR_CODE);
				} else if("operation timed out".equals(msg)) {
					throw new ConfigException(ExceptionCode.HTTP_HOSTCONNECT_TIMEDOUT_EXCEPTION_ERROR_CODE);
				}
				break;
			}while(true);

		} else {
			throw new ConfigException(ExceptionCode.HTTP_HOSTCONNECT_EXCEPTION_ERROR_CODE);
		}	

	}

	/**
	 * Same pattern on the exception's own message: "forbidden" or "unauthorized" map to the
	 * credentials code, "not found" to the not-found code, a null message to the general HTTP
	 * code, and other text returns normally.
	 */
	private void handleHttpResponseException(HttpResponseException httpResponseException) throws ConfigException {

		String msg = httpResponseException.getMessage() != null ? httpResponseException.getMessage().trim().toLowerCase() : null;

		if(msg != null) {
			do {
				if("forbidden".equals(msg) || "unauthorized".equals(msg)) {
					throw new ConfigException(ExceptionCode.HTTP_RESPONSE_FORBIDDEN_EXCEPTION_ERROR_CODE);
				} else if("not found".equals(msg)) {
					throw new ConfigException(ExceptionCode.HTTP_RESPONSE_NOTFOUND_EXCEPTION_ERROR_CODE);
				} 
				break;
			} while(true);
		} else  {
			throw new ConfigException(ExceptionCode.HTTP_RESPONSE_EXCEPTION_ERROR_CODE);
		}
	}
}
