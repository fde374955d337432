/*
 * A caller can reuse one object across steps: a new object and one after resetResponseStatus both
 * read as code 0 with an empty message.
 */
package com.pelrotra.ionreporter.common;

/**
 * Outcome of one server call or upload step: a response code (0 = success) and a message.
 */
public class ResponseStatus {

	private int responseCode = 0;
	private String responseMessage = "";

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	/**
	 * Sets the same values as the field initialisers, so an earlier failure does not carry over to
	 * the next step.
	 */
	public void resetResponseStatus() {
		responseCode = 0;
		responseMessage = "";
	}

	@Override
	public String toString() {
		return "ResponseStatus [responseCode=" + responseCode + ", responseMessage=" + responseMessage + "]";
	}
}
