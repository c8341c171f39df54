// Stand-in for the xUtils 2 library, written for this project.
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int exceptionCode;

	/** code is the HTTP status of the failed answer. */
	public HttpException(int code, String message) {
		super(message);
		exceptionCode = code;
	}

	/** A transfer error; the code is 0. */
	public HttpException(Throwable cause) {
		super(cause);
		exceptionCode = 0;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
