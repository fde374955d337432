/*
 * Uploads one segment's bytes on its own thread and reports the outcome to the manager that
 * created it. When a pre-signed URL is set, run sends the bytes in an HTTP PUT to that URL and
 * keeps the response's ETag; otherwise it sends them through WSStubConnections.uploadFile with the
 * directory and file name. Either way, it finishes by calling notifyEndOfRun with furtherDir + "/"
 * + dstFileName and COMPLETE, or ERROR if anything threw. The setters must be called before start,
 * because the new thread reads these fields.
 */
package com.pelrotra.ionreporter.clients.irucore;

import com.pelrotra.ionreporter.common.ResponseStatus;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelWorker implements Runnable {

	private byte[] data = null;

	private Thread t = null;

	private String dstFileName = "";

	private IChannelManagerNotify myManager = null;

	private String furtherDir;
	private String preSignedURL = null;
	private String eTag = null;
	private Logger logger = LoggerFactory.getLogger(ChannelWorker.class);

	public void run() {

		logger.info("            uploading " + dstFileName);

		WSStubConnections wsconn = WSStubConnections.getInstance();
		try {
			String actualDestinationFileName = null;
			ResponseStatus responseStatus = new ResponseStatus();
			// A null or empty URL selects the web-service upload.
			if(StringUtils.isNotEmpty(preSignedURL)) {
				HttpPut request = new HttpPut(preSignedURL);
				HttpEntity en = new ByteArrayEntity(data);
				request.setEntity(en);
				HttpResponse response = null;
				try {
					// Each upload builds its own HTTP client.
					HttpClient client = HttpClientBuilder.create().build();
					response =client.execute(request);
				} catch (IOException e) {
					logger.error("Exception occure while calling Pre-signed URL",e);
					throw new RuntimeException(e);
				} 
				// A status code outside 2xx raises and is reported as ERROR.
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode < 200 || statusCode >= 300) {
					throw new Exception("Pre-signed URL upload failed with status " + statusCode);
				}
				Header[] headers = response.getAllHeaders();
				// Takes the first header named ETag, ignoring case. If none is present, eTag stays
				// null and the manager records null for that part.
				Header etagHeader = Arrays.stream(headers)
						.filter(header -> header.getName().equalsIgnoreCase("ETag")).findFirst().orElse(null);
				if(null !=etagHeader) {
					this.eTag = etagHeader.getValue();
				}
			} else {
				actualDestinationFileName = wsconn.uploadFile(
						furtherDir, dstFileName, data, responseStatus);
				// The service result is treated as success when the response code is 0 or 200.
				if (responseStatus.getResponseCode() != 0 && responseStatus.getResponseCode() != 200) {
					throw new Exception(responseStatus.getResponseMessage());
				}
			}
			// On the pre-signed path actualDestinationFileName is never set, so this logs null.
			logger.info("            uploaded to " + actualDestinationFileName);

			if (myManager != null) {
				// The manager matches this name against its key; rejoining the two parts rebuilds
				// any key that contains a '/'.
				myManager.notifyEndOfRun(furtherDir + "/" + dstFileName, ChannelManager.statusCodes.COMPLETE);
			}
		} catch (Exception e) {
			logger.info("ERROR uploading file segment " + dstFileName, e);
			if (myManager != null) {
				myManager.notifyEndOfRun(furtherDir + "/" + dstFileName, ChannelManager.statusCodes.ERROR);
			}
		}
	}

	public void start() {
		// The thread name carries the file name, so threads can be told apart in logs and dumps.
		t = new Thread(this, "Uploader Channel Worker - "
				+ dstFileName);
		t.start();
	}

	public void waitForThisToDie() {
		// Waits on the Thread object's monitor, which the JVM notifies when the thread ends. An
		// interrupt is logged and returns early.
		synchronized (t) {
			if (t.isAlive()) {
				try {
					t.wait();
				} catch (InterruptedException e) {
					logger.info("ChannelWorker.waitForThisToDie() interrupted", e);
				}
			}
		}
	}

	public boolean isAlive() {
		synchronized (t) {
			if (t.isAlive()) {
				return true;
			} else {
				return false;
			}
		}
	}

	public void setFurtherDir(String s) {
		furtherDir = s;
	}

	public void setData(byte[] b) {
		data = b;
	}

	public void setManager(IChannelManagerNotify m) {
		myManager = m;
	}

	public void setDstFileName(String s) {
		dstFileName = s;
	}

	public String getPreSignedURL() {
		return preSignedURL;
	}

	public void setPreSignedURL(String preSignedURL) {
		this.preSignedURL = preSignedURL;
	}

	public String geteTag() {
		return eTag;
	}

	public void seteTag(String eTag) {
		this.eTag = eTag;
	}

}
