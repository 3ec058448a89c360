/*
 * Callback type notified with a change type code and its string value.
 */
package com.alvoria.util;

abstract public class LocationObsever{
	public abstract void notifyChange(int type, String value);
}
