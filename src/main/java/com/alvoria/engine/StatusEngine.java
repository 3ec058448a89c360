/*
 * Holds the one status-posting engine instance; it adds nothing beyond getInstance.
 */
package com.alvoria.engine;

/**
 * 发表状态的引擎。输入界面的状态模式把它记为当前引擎，以便取消时中断请求
 */
public class StatusEngine extends KXEngine {

	private static StatusEngine instance = null;

	private StatusEngine() {
	}

	public synchronized static StatusEngine getInstance() {
		if (null == instance) {
			instance = new StatusEngine();
		}
		return instance;
	}
}
