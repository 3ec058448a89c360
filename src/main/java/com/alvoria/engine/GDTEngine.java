/*
 * Holds one static method that takes an Android Context and a URL string, and its body does
 * nothing.
 */
package com.alvoria.engine;

import android.content.Context;

public class GDTEngine {
	
	public static void getGdtData(final Context context,String url){
	}

}
