/*
 * Defines a checked exception whose message comes from a fixed set of connection and account error
 * texts, so callers can turn low-level failures into a readable reason.
 */
package com.pelrotra.ionreporter.exceptions;

public class ConfigException extends Exception{

	/**
	 * The constant name identifies the case, while getCode returns its display text, which becomes
	 * the exception message, e.g. INVALID_PORT_EXCEPTION_ERROR_CODE gives "Check Port
	 * information".
	 */
	public enum ExceptionCode {
		EULA_NOT_ACCEPTED_EXCEPTION_ERROR_CODE("User has not accepted End User License Agreement (EULA) on the Ion Reporter"),
		INVALID_USER_STATUS_EXCEPTION_ERROR_CODE("Invalid user status"),
		HTTP_RESPONSE_FORBIDDEN_EXCEPTION_ERROR_CODE("User credentials are not valid"),
		HTTP_RESPONSE_NOTFOUND_EXCEPTION_ERROR_CODE("Host doesn't provide IR services"),
		HTTP_RESPONSE_EXCEPTION_ERROR_CODE("HTTP Response Exception occurred"),
		NOHTTP_RESPONSE_EXCEPTION_ERROR_CODE("No HTTP Response Exception occurred. Check Protocol"),
		HTTP_HOSTCONNECT_REFUSED_EXCEPTION_ERROR_CODE("IR server is not running. Check Port information"),
		HTTP_HOSTCONNECT_TIMEDOUT_EXCEPTION_ERROR_CODE("Connection timed out"),
		HTTP_HOSTCONNECT_EXCEPTION_ERROR_CODE("IR server is not running"),
		INVALID_PORT_EXCEPTION_ERROR_CODE("Check Port information"),
		CONNECTTIMEOUT_EXCEPTION_ERROR_CODE("Connection timed out. Server is down"),
		UNKNOWNHOST_EXCEPTION_ERROR_CODE("Unable to resolve host name, Unknown Host"),
		SSLPEERUNVERIFIED_EXCEPTION_ERROR_CODE("Unsupported Protocol exception"),
		SSL_EXCEPTION_ERROR_CODE("SSL Exception. Check Protocol and Port information"),
		PAGE_NOT_FOUND_EXCEPTION_ERROR_CODE("Page not found. Check server information"),
		UNSUPPORTEDPROTOCOL_EXCEPTION_ERROR_CODE("Unsupported Protocol");

		private String code;

		private ExceptionCode(final String code) {
			this.code = code;
		}

		public String getCode() {
			return code;
		}
	}

	private static final long serialVersionUID = -7070919098776067528L;

	public ConfigException(){}
	
	/**
	 * Keeps the original failure as the cause while the message is the code's text; code must be
	 * non-null or the getCode call throws NullPointerException.
	 */
	public ConfigException(ExceptionCode code, Throwable arg1) {
		super(code.getCode(), arg1);
	}

	public ConfigException(ExceptionCode code) {
		super(code.getCode());
	}

	/**
	 * With no code, Throwable sets the message to the cause's toString() when the cause is
	 * non-null.
	 */
	public ConfigException(Throwable arg0) {
		super(arg0);
	}

}
