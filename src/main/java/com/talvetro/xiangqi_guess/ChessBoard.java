/*
 * Runs one stage of the guessing game around a Board view. onCreate reads the stage number from
 * the launching intent (0 if absent) and hands the board its score, combo, percentage, comment and
 * result views, the ring volume and a back reference, then starts the stage. The board drives
 * play, and this activity answers the button callbacks. It also builds the two end-of-stage
 * dialogs: id 1 for a failed stage, which restarts it, and id 2 for a passed one, which moves on.
 * Comments typed by the player are posted to the server for the current stage and step.
 */
package com.talvetro.xiangqi_guess;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetro.R;

public class ChessBoard extends Activity 
{
	Board board;
	int stage = 0;
	ChessBoard activity = this;
	@Override
	public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
    	Intent intent = getIntent();
    	stage = intent.getIntExtra("stage", 0);
        Utils.setToFullScreen(this);
        setContentView(R.layout.board);
        board = (Board)findViewById(R.id.board);
        // Board holds these views in its own fields, and they are assigned here so they are in
        // place before startStage at the end of onCreate.
        board.rightPercentageText = (TextView)findViewById(R.id.rightPercentage);
        board.scoreText = (TextView)findViewById(R.id.score);
        board.comboText = (TextView)findViewById(R.id.combo);
        board.commentText = (TextView)findViewById(R.id.text_comments);
        AudioManager mAudioManager;
        int current ;
        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
        // Only the ring stream volume is read, and only once at creation, so later volume changes
        // are not passed to the board.
        current = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);
        board.setVolume(current);
        board.resultImage = (ImageView)findViewById(R.id.resultImage);
        board.activity = this;
        board.startStage(stage);
    }
    
    public void clickNext(View view)
    {
    	this.board.clickNext();
        // invalidate makes the board redraw after clickNext.
        this.board.invalidate();
    }
    
    @Override
    public Dialog onCreateDialog(int id){
    	// onCreateDialog builds each dialog once per id and the platform reuses it on later
    	// showDialog calls, so the score in dialog 1's message is fixed when it is first created.
    	switch (id){
    	case 1: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // passStageScore supplies the threshold shown in the retry message.
            int score = board.passStageScore();
            builder.setMessage("没有过关，再来一次!超过" + score + "分可以进入下一关。");
            ImageView iv = new ImageView(this);
            iv.setImageResource(R.drawable.wrong1);
            builder.setView(iv);
            builder.setTitle("提示");
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
            {

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					// Restarting with board.stage replays the current stage rather than the one
					// from the intent.
					ChessBoard.this.board.startStage(ChessBoard.this.board.stage);
				}
            });
            AlertDialog alert = builder.create();
            return alert;
    	}
    	case 2: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("恭喜过关!");
            ImageView iv = new ImageView(this);
            iv.setImageResource(R.drawable.right1);
            builder.setView(iv);
            builder.setTitle("提示");
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener()
            {

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					// Adding one advances the game: passing stage 3 starts stage 4.
					ChessBoard.this.board.startStage(ChessBoard.this.board.stage + 1);
				}
            });
            AlertDialog alert = builder.create();
            return alert;
    	}
    	default:
    		return null;
    	}
    }
    
    public void clickSaySomething(View view)
    {
    	android.util.Log.d("board","clickSaySomething");
    	final EditText commentToAdd = new EditText(this);
    	new AlertDialog.Builder(this)
    	.setTitle("请输入")//标题
    	.setIcon(android.R.drawable.ic_dialog_info)//图标
    	.setView(commentToAdd)
    	.setPositiveButton("确定", //按钮1 (确定)
    	new DialogInterface.OnClickListener()
    	{
    		@Override
    		public void onClick(DialogInterface dialog, int which)
    		{
    			String value = commentToAdd.getText().toString();
    			// qipuid is the current stage and stepindex is one less than the record's step
    			// pointer, so with stepPoint 5 the comment is filed under step 4. The username and
    			// password come from the shared Userinfo and are URL-encoded like the comment
    			// text.
    			String url =  ("http://chess-guess.example/qipucomment/submitQipuComment.php?username="
    					+ Uri.encode(Userinfo.userinfo.getUsername())
    					+ "&password=" + Uri.encode(Userinfo.userinfo.getPassword())
    					+ "&qipuid=" + board.stage
    					+ "&stepindex=" + (board.xqf.stepPoint - 1)
    					+ "&comment=" + Uri.encode(value));
    			// The Handler handles the reply on the thread that created it, here the UI thread,
    			// so it can show toasts and set text.
    			Utils.startReadHttpRequest(url, new Handler() {
    	            public void handleMessage(Message msg) {
    	            	try
    	            	{
    	    	        	String resultstr = msg.obj.toString();
    	    	        	org.w3c.dom.Document doc = Utils.parseXml(resultstr);
    	    	        	String result = Utils.getXmlValue(doc, "result");
    	    	        	// Any result other than "error" counts as success, and the server's
    	    	        	// message is shown in text_result in both cases.
    	    	        	if(result.equals("error")){
    	    	        		Toast.makeText(ChessBoard.this, "连接错误, 请再试一遍", Toast.LENGTH_LONG).show();
    	    	        	}else {
    	    	        		Toast.makeText(ChessBoard.this, "留言成功", Toast.LENGTH_LONG).show();
    	    	        	}
    	        			Utils.setText(ChessBoard.this, R.id.text_result, Utils.getXmlValue(doc, "message"));
    	            	}catch(Exception ex){
    	            		// Failures while parsing or showing the reply are reported to the
    	            		// server instead of to the player.
    	            		Utils.tellServerUsing(ChessBoard.this, ex.toString());
    	            	}
    	            }
    	        });
    		    dialog.dismiss();
    		}
    	})
    	.setNegativeButton("取消",//按钮 (取消)
    	null)
    	.show();//显示

    }
    public void nextCommentStep(View view)
    {
    	// Stepping through comments is left entirely to the board.
    	this.board.nextCommentStep();
    }
}
