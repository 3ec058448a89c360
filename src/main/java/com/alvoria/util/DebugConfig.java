/*
 * Static log switches; all but LOGE copy DEBUG once, at class initialization.
 */
package com.alvoria.util;

public class DebugConfig {
	public static boolean DEBUG = true;
	public static boolean LOGV = DEBUG;
	public static boolean LOGD = DEBUG;
	public static boolean LOGI = DEBUG;
	public static boolean LOGW = DEBUG;
	public static boolean LOGE = true;
}
