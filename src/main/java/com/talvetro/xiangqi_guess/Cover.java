/*
 * Home screen of the guessing game. On creation it stores itself in the static activity field and
 * goes full screen. It then registers the phone's screen size, brand, model, SDK level and app
 * version with the server and reports a "start" event. Each onResume fetches the general comments
 * and the score list (both keyed -1) and shows them when they are not empty. Buttons open the
 * stage menu, login, registration, the networked play screen or an external forum page, or let the
 * player post a general comment; login and registration return a message through onActivityResult.
 */
package com.talvetro.xiangqi_guess;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.talvetro.R;
import com.talvetro.play.PlayChessMainActivity;

public class Cover extends Activity{
	/**
	 * Static reference to the most recently created Cover; registerPhone and the comment reply
	 * handler read it, so it must be set before either of them runs.
	 */
	public static Cover activity;
    @Override
    public void onCreate(Bundle savedInstanceState){
      super.onCreate(savedInstanceState);
      // This is set first because registerPhone, called two lines later, reads Cover.activity.
      activity = this;
      Utils.setToFullScreen(this);
      setContentView(R.layout.cover);
      registerPhone();
      Utils.tellServerUsing(this, "start");
    }
    void onReadXqfComments(String commentsXml){
    	try
    	{
    		// xmlToString flattens the reply. Output that is empty after trimming leaves the
    		// existing text in place.
    		String comments = Utils.xmlToString(commentsXml);
    		comments = comments.trim();
    		android.util.Log.d("listView", "comments:[" + comments + "]");
    		if(!comments.equals(""))
    		{
     			Utils.setText(this, R.id.text_comments, comments);
    		}
    	} catch (Exception ex){
    		Utils.tellServerUsing(this, ex.toString());
    	}
    }

    public void registerPhone() {
    	// The value stays "unknown" if the package lookup fails, so the registration is still
    	// sent.
    	String versionName = "unknown";
		PackageManager pm = Cover.activity.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(Cover.activity.getPackageName(), 0);
			versionName = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
        // The width and height are the default display's size in pixels at the moment the activity
        // is created.
        String url =  ("http://chess-guess.example/qipucomment/registerPhone.php?username="
        		+ Uri.encode(Userinfo.userinfo.getUsername())
        		+ "&password=" + Uri.encode(Userinfo.userinfo.getPassword())
        		+ "&screenwidth=" + display.getWidth()
        		+ "&screenheight=" + display.getHeight()
        		+ "&phonebrand=" + Build.BRAND
        		+ "&phonemodel=" + Build.MODEL
        		+ "&sdkversion=" + Build.VERSION.SDK
        		+ "&version=" +versionName
        		+ Utils.getImsiPair(this));
	        // The empty handler discards the reply, because this request only reports the device.
	        Utils.startReadHttpRequest(url, new Handler() {
	            public void handleMessage(Message msg) {
	            }
	        });
    }
    public void onStart(View view) {
    	Intent intent = new Intent(this, MainMenu.class);
    	startActivity(intent);
    }
    public void onRegister(View view) {
    	Intent intent = new Intent(this, RegisterActivity.class);
    	// onActivityResult does not check request codes 1 (login) and 2 (register), so it handles
    	// both alike.
    	startActivityForResult(intent, 2);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    	// A child that finishes without result data gives null here, and a result without a
    	// message extra is ignored as well.
    	if(data != null){
    		String message = data.getStringExtra("message");
    		if(message != null){
    			Utils.setText(this, R.id.text_result, message);
    		}
    	}
    }

    public void onLogin(View view) {
    	Intent intent = new Intent(this, LoginActivity.class);
    	startActivityForResult(intent, 1);
    }
    
    public void onSaySomething(View view) {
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
    			// This is the same request as the in-game comment, but qipuid -1 and stepindex 0
    			// file it as a general comment rather than one on a stage step.
    			String url =  ("http://chess-guess.example/qipucomment/submitQipuComment.php?username="
    					+ Uri.encode(Userinfo.userinfo.getUsername())
    					+ "&password=" + Uri.encode(Userinfo.userinfo.getPassword())
    					+ "&qipuid=" + -1
    					+ "&stepindex=" + 0
    					+ "&comment=" + Uri.encode(value));
    			Utils.startReadHttpRequest(url, new Handler() {
    	            public void handleMessage(Message msg) {
    	            	try
    	            	{
    	    	        	String resultstr = msg.obj.toString();
    	    	        	org.w3c.dom.Document doc = Utils.parseXml(resultstr);
    	    	        	String result = Utils.getXmlValue(doc, "result");
    	    	        	if(result.equals("error")){
    	    	        		Toast.makeText(Cover.this, "连接错误, 请再试一遍", Toast.LENGTH_LONG).show();
    	    	        	}else {
    	    	        		Toast.makeText(Cover.this, "留言成功", Toast.LENGTH_LONG).show();
    	    	        	}
    	        			// Unlike the toasts, the message goes to the static Cover.activity,
    	        			// which is the most recently created Cover.
    	        			Utils.setText(Cover.activity, R.id.text_result, Utils.getXmlValue(doc, "message"));
    	            	}catch(Exception ex){
    	            		Utils.tellServerUsing(Cover.this, ex.toString());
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

    public void onGotoForum(View view) {
    	// Opens the forum page in whatever app handles the VIEW action for this URI.
    	Intent intent = new Intent( "android.intent.action.VIEW",
                        Uri.parse("http://tieba.baidu.com/f?kw=%CF%F3%C6%E5%B2%C2%B2%C2%BF%B4"));
        startActivity(intent);
    }

    @Override
    public void onResume(){
    	// This runs every time the screen returns to the foreground, so the comment and score
    	// panels refresh after playing or posting.
    	super.onResume();
      // The comments are read with qipuid -1, the same key onSaySomething uses when posting
      // general comments.
      String url =  ("http://chess-guess.example/qipucomment/readQipuComments.php?qipuid=-1");
        Utils.startReadHttpRequest(url, new Handler() {
            public void handleMessage(Message msg) {onReadXqfComments(msg.obj.toString());}
        });
         url =  ("http://chess-guess.example/qipucomment/readScore.php?stage=-1");
        Utils.startReadHttpRequest(url, new Handler() {
            public void handleMessage(Message msg) {onReadScores(msg.obj.toString());}
        });
    }
    
    void onReadScores(String xml)
    {
    	try
    	{
    		String scores = Utils.xmlToString(xml).trim();
    		// As with the comments, an empty score list leaves whatever text_scores already shows.
    		if(!scores.equals(""))
    		{
     			Utils.setText(this, R.id.text_scores, scores);
    		}
    	} catch (Exception ex){
    		Utils.tellServerUsing(this, ex.toString());
    	}
    }
    
    public void onPlayChess(View view){
    	// Starts the networked play screen, which shows the same cover layout.
    	startActivity(new Intent(this, PlayChessMainActivity.class));
    }
    
}
