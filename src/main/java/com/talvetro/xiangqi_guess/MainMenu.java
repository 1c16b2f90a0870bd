/*
 * Full-screen stage list that opens the chess board for any stage up to the saved passedStage and
 * ignores taps on locked stages. ImageAdapter reads progress only when constructed. onResume
 * therefore re-reads the saved value and installs a fresh adapter, so stages unlocked meanwhile
 * show as open on return.
 */
package com.talvetro.xiangqi_guess;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talvetro.R;

public class MainMenu extends Activity {
	ListView gView;
	int passedStage = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because a window feature cannot be requested once
		// content is set.
		Utils.setToFullScreen(this);
		setContentView(R.layout.main_menu);
		SharedPreferences sharedata = getSharedPreferences("passedStage",
				MODE_PRIVATE);
		passedStage = sharedata.getInt("passedStage", 0);
		gView = (ListView) findViewById(R.id.grid);
		gView.setAdapter(new ImageAdapter(this));

		// 点击已解锁的关卡时打开棋盘
		gView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Same rule as the adapter's lock image: position n opens only when n <=
				// passedStage, so position 0 is always open.
				if (position <= passedStage) {
					Intent intent = new Intent(MainMenu.this, ChessBoard.class);
					Bundle bundle = new Bundle();
					// The board receives the zero-based position under the key stage.
					bundle.putInt("stage", position);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			}
		});

		Utils.tellServerUsing(this, "start");
	}

	@Override
	public void onResume() {
		super.onResume();
		passedStage = getSharedPreferences("passedStage", MODE_PRIVATE).getInt("passedStage", 0);
		gView.setAdapter(new ImageAdapter(this));
		gView.invalidate();
	}
}
