/*
 * Holds a single constant, the ID used for the online and offline status notification.
 */
package com.alvoria.model;

public class KaixinConst {
	/**
	 * 在线/离线状态通知的ID
	 */
	public static final int ID_ONLINE_NOTIFICATION = 1001;
}
