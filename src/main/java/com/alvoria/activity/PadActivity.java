/*
 * Abstract base activity that carries a lastPosition value between activities through intent
 * extras: onCreate reads it back, and startPadActivity writes it into the given bundle and intent
 * with FLAG_ACTIVITY_CLEAR_TOP added.
 */
package com.alvoria.activity;

import android.content.Intent;
import android.os.Bundle;

public abstract class PadActivity extends KaixinBaseActivity{
	
	/**
	 * Stays 1 only when there are no extras at all; extras without the key make getInt return 0.
	 */
	private int lastPosition=1;

	
	protected Bundle bundle;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bundle = getIntent().getExtras();
		if (bundle != null)
			lastPosition = bundle.getInt(LASTPOSITION);
	}

	public int getLastPosition() {
		return lastPosition;
	}

	public void setLastPosition(int lastPosition) {
		
		this.lastPosition = lastPosition;
	}

	private static final String LASTPOSITION = "lastposition";
	
	public void startPadActivity(Bundle bundle,Intent intent,Class<?>cls,String tag){
		// Stored under the same key that onCreate reads back.
		bundle.putInt(LASTPOSITION, lastPosition);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
	}
	

}
