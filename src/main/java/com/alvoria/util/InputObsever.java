/*
 * Callback type that receives an event code with any number of string values.
 */
package com.alvoria.util;

abstract public class InputObsever{
	
	public abstract void inputSomeoneEvent(int event,String... value);
}
