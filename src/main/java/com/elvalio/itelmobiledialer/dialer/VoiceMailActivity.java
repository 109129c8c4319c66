/*
 * Shows the voicemail screen as an activity that only inflates the voicemail layout when created.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.os.Bundle;

import com.piccell_wireless.dialer.R;

public class VoiceMailActivity extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.voicemail);
	}
	/**
	 * Only calls the superclass, so returning to this screen refreshes nothing.
	 */
	protected void onResume(){
		
		super.onResume();
	}

	
}
