/*
 * Sets this window's screen brightness to the float passed as "brightness value" (0 when absent).
 * A handler message with what 1, sent with a 2000 ms delay, then finishes the activity, so the
 * brightness override lasts only about two seconds.
 */
package ru.zenvotia.safecallpro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

public class DummyBrightnessActivity extends Activity {
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					DummyBrightnessActivity.this.finish();
				}
				super.handleMessage(msg);
			}
		};

		Intent i = getIntent();
		float f = i.getFloatExtra("brightness value", 0);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = f;
		getWindow().setAttributes(lp);

		Message closeActivity = handler.obtainMessage(1);
		handler.sendMessageDelayed(closeActivity, 2000);
	}

}
