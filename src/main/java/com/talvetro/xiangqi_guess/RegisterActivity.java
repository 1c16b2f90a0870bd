/*
 * Registration screen that follows the login flow. clickSubmit sends username, password,
 * confirmation password and email as URL-encoded GET parameters and shows a waiting dialog. It
 * then handles the XML reply on the UI thread. The reply's message element is always shown; only a
 * result of ok stores the username and password in Userinfo, returns result code 1 with a success
 * message and finishes.
 */
package com.talvetro.xiangqi_guess;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.talvetro.R;

import org.w3c.dom.Document;

public class RegisterActivity extends Activity {
	Activity activity = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("__请输入注册信息__________________________");
		setContentView(R.layout.register);
		Utils.tellServerUsing(this, "start");
	}

	public void clickSubmit(View v) {
		final String url = "http://chess-site.example/qipucomment/register.php?username="
				+ Uri.encode(Utils.getEditText(this, R.id.edittext_username))
				+ "&password="
				+ Uri.encode(Utils.getEditText(this, R.id.edittext_password))
				+ "&password2="
				+ Uri.encode(Utils.getEditText(this, R.id.edittext_password2))
				+ "&email="
				+ Uri.encode(Utils.getEditText(this, R.id.edittext_email));

		// The dialog stays up until the reply arrives.
		final Dialog d = Utils.showMessage(this, "正在提交注册信息, 请等待");
		Utils.startReadHttpRequest(url, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String result = msg.obj.toString();
				Document doc = Utils.parseXml(result);
				Utils.setText(activity, R.id.text_register_result, Utils
						.getXmlValue(doc, "message"));
				// A reply that is not XML gives an empty res, so the check below fails without an
				// exception.
				String res = Utils.getXmlValue(doc, "result");
				d.dismiss();
				Log.d("HttpRequest", "res:[" + res + "]");
				if (res.equals("ok")) {

					// Only the first password field is saved; the confirmation field is not
					// compared in this method.
					Userinfo.userinfo.setUsernameAndPassword(Utils
							.getEditText(activity,
									R.id.edittext_username), Utils
							.getEditText(activity,
									R.id.edittext_password));
					Intent intent = new Intent();
					intent.putExtra("message", "注册成功，打谱时可以留言了。");
					setResult(1, intent);
					finish();

				}
			};
		});

	}
}
