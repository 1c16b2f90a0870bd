/*
 * Process-wide holder for the saved login. It is loaded from the userinfo preferences when the
 * class is first used and written back on every change.
 */
package com.talvetro.xiangqi_guess;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Userinfo {
	/**
	 * Built during class initialization, which reads Cover.activity, so that field must be set
	 * before any code touches Userinfo.
	 */
	public static Userinfo userinfo = new Userinfo();
	private String username = "";
	private String password = "";

	Userinfo() {
		SharedPreferences sharedata = Cover.activity.getSharedPreferences(
				"userinfo", Context.MODE_PRIVATE);
		// These defaults apply until credentials have been saved once.
		username = sharedata.getString("username", "请注册一个用户");
		password = sharedata.getString("password", "12345678");
	}

	public void setUsernameAndPassword(String _username, String _password) {
		username = _username;
		password = _password;
		SharedPreferences sharedata = Cover.activity.getSharedPreferences(
				"userinfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedataEditor = sharedata.edit();// 获取编辑器
		sharedataEditor.putString("username", username);
		sharedataEditor.putString("password", password);
		// commit writes synchronously, so the values are stored before this method returns.
		sharedataEditor.commit();
		Log.d("userinfo", "setUsername:" + username);
		Log.d("userinfo", "setPassword");
	}

	public String getUsername() {
		Log.d("userinfo", "getUsername:" + username);
		return username;
	}

	public String getPassword() {
		Log.d("userinfo", "getPassword");
		return password;
	}
}
