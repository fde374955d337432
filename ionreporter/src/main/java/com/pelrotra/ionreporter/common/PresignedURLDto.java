/*
 * Carries the server's answer for a presigned multipart upload as a plain mutable bean; no field
 * is checked, so path and uploadId stay null until they are set.
 */
package com.pelrotra.ionreporter.common;

import java.util.HashMap;
import java.util.Map;

/**
 * A multipart upload through presigned URLs, as the server describes it: the object's path,
 * the upload id, and the presigned URL of each part keyed by part number.
 */
public class PresignedURLDto {

	private String path;
	private String uploadId;
	private Map<String, String> presignedURLsWithPartNum = new HashMap<String, String>();

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUploadId() {
		return uploadId;
	}

	public void setUploadId(String uploadId) {
		this.uploadId = uploadId;
	}

	/**
	 * Hands out the live map, not a copy, so changes made through it change this object.
	 */
	public Map<String, String> getPresignedURLsWithPartNum() {
		return presignedURLsWithPartNum;
	}

	public void setPresignedURLsWithPartNum(Map<String, String> presignedURLsWithPartNum) {
		this.presignedURLsWithPartNum = presignedURLsWithPartNum;
	}
}
