/*
 * Checked exception thrown when the server rejects the session; callers catch it apart from
 * ordinary failures.
 */
package com.alvoria.engine;

/**
 * 服务器认为会话无效（verify失效或密码已修改）时抛出
 */
public class SecurityErrorException extends Exception {
	private static final long serialVersionUID = 1L;

	public SecurityErrorException() {
		super();
	}

	public SecurityErrorException(String msg) {
		super(msg);
	}
}
