/*
 * Supplies a fixed list of 100 stage tiles to a list view, reading the highest unlocked stage
 * index from shared preferences once, at construction. Each tile gets a freshly drawn 100x100
 * bitmap: the locked or unlocked image with the 1-based stage number outlined on top. It also gets
 * two text views that start with placeholder text. Background HTTP requests fill those views
 * later: they finish on worker threads and post their responses to handlers. The handlers pass
 * each response through onReadText, which replaces the placeholder only when the response yields
 * non-blank text.
 */
package com.talvetro.xiangqi_guess;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetro.R;

public class ImageAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Highest stage index the player may open; positions above it get the locked image. It is read
	 * only in the constructor, so later progress shows only in a new adapter.
	 */
	int passedStage = 0;
	final int stageCount = 100;

	public ImageAdapter(Context c) {
		this.mContext = c;
		SharedPreferences sharedata = c.getSharedPreferences("passedStage",
				Context.MODE_PRIVATE);
		// A missing key defaults to 0, so with no saved progress only position 0 is unlocked.
		passedStage = sharedata.getInt("passedStage", 0);
	}

	public int getCount() {
		return stageCount;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		Log.i("TAG", "getItemId()");
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new layout is inflated on every call and convertView is not reused, so each call also
		// starts both HTTP requests again.
		View layout = inflater.inflate(R.layout.stage_item, null);
		final ImageView iv = (ImageView) layout.findViewById(R.id.stage_image);
		final TextView commentText = (TextView) layout
				.findViewById(R.id.stage_comments);
		final TextView scoreText = (TextView) layout
				.findViewById(R.id.stage_scores);

		// Example: with passedStage 3, positions 0 to 3 get the unlocked image and position 4
		// onward the locked one.
		int bitmapId = (position > passedStage) ? R.drawable.locked
				: R.drawable.unlocked;
		Bitmap bmp = BitmapFactory.decodeResource(iv.getResources(), bitmapId);
		// The resource is drawn into this separate 100x100 ARGB bitmap, whatever the resource's
		// own size.
		Bitmap newb = Bitmap.createBitmap(100, 100, Config.ARGB_8888);
		Canvas canvasTemp = new Canvas(newb);
		canvasTemp.drawColor(Color.TRANSPARENT);
		Typeface font = Typeface.create("宋体", Typeface.BOLD);
		Paint black = new Paint();
		black.setColor(Color.BLACK);
		black.setTypeface(font);
		black.setTextSize(30);
		black.setTextAlign(Align.CENTER);
		Paint white = new Paint();
		white.setColor(Color.WHITE);
		white.setTypeface(font);
		white.setTextSize(30);
		white.setTextAlign(Align.CENTER);

		Rect src = new Rect();// 图片>原始矩形区域
		src.left = 0;
		src.top = 0;
		src.right = bmp.getWidth();
		src.bottom = bmp.getHeight();
		// Scales the whole source image into the canvas clip bounds, which is the full 100x100
		// target.
		canvasTemp.drawBitmap(bmp, src, canvasTemp.getClipBounds(), white);

		// The number is centered horizontally with its baseline 30 pixels above the bottom, at y =
		// 70; position 0 is labelled 1.
		drawEmptyText(canvasTemp, Integer.toString(position + 1),
				canvasTemp.getClipBounds().centerX(),
				canvasTemp.getClipBounds().bottom - 30, black, white);
		iv.setImageBitmap(newb);

		String url = "http://chess-site.example/qipucomment/readQipuComments.php?qipuid="
				+ position;
		// This placeholder stays when the reply gives only blank text.
		commentText.setText("无评论");
		// The Handler is created on the thread calling getView, so handleMessage runs there and
		// can update the captured text view.
		Utils.startReadHttpRequest(url, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				onReadText(commentText, msg.obj.toString());
			}
		});
		url = "http://chess-site.example/qipucomment/readScore.php?stage="
				+ position;
		scoreText.setText("无过关信息");
		Utils.startReadHttpRequest(url, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				onReadText(scoreText, msg.obj.toString());
			}
		});

		layout.setMinimumHeight(100);
		return layout;

	}

	/**
	 * Extracts text from the reply with Utils.xmlToString, which falls back to the raw string when
	 * it is not XML; a blank result leaves the current text. Any exception is reported through
	 * tellServerUsing, which casts mContext, so the adapter must be built with an Activity.
	 */
	void onReadText(TextView textView, String commentsXml) {
		try {
			String comments = Utils.xmlToString(commentsXml).trim();
			if (!comments.equals(""))
				textView.setText(comments);
		} catch (Exception ex) {
			Utils.tellServerUsing((Activity) mContext, ex.toString());
		}
	}

	String[] commentsForStage = new String[stageCount];

	/**
	 * Draws outlined text: the border paint is drawn four times, offset one pixel diagonally each
	 * way, then the fill paint is drawn at the exact point.
	 */
	void drawEmptyText(Canvas canvas, String text, int x, int y, Paint border,
			Paint text2) {
		canvas.drawText(text, x - 1, y - 1, border);
		canvas.drawText(text, x + 1, y - 1, border);
		canvas.drawText(text, x + 1, y + 1, border);
		canvas.drawText(text, x - 1, y + 1, border);
		// 最后画实心字
		canvas.drawText(text, x, y, text2);
	}

}
