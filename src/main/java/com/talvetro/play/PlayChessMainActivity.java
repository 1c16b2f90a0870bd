/*
 * Full-screen activity that shows the cover layout and reports a "start" usage event to the server
 * once, when it is created.
 */
package com.talvetro.play;

import android.app.Activity;
import android.os.Bundle;

import com.talvetro.R;
import com.talvetro.xiangqi_guess.Utils;

public class PlayChessMainActivity extends Activity {
	public PlayChessMainActivity activity = this;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Utils.setToFullScreen(this);
		setContentView(R.layout.cover);
		Utils.tellServerUsing(this, "start");

	}
	
}
