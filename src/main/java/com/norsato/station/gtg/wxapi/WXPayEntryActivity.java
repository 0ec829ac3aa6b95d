/*
 * Activity that receives a result through its callback a, turns it into an intent broadcast with
 * the action "wxpay_result", and then closes. onCreate and onNewIntent both pass the current
 * intent to wxApi.a with this activity as the listener. The extra "object" carries one of three
 * result strings.
 */
package com.norsato.station.gtg.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.b.a.b.g.a_2;
import com.b.a.b.g.b;
import com.b.a.b.g.c;
import com.norsato.station.gtg.ui.BaseActivity;
import com.norsato.tern.cache.StringUtil;

public class WXPayEntryActivity extends BaseActivity implements b { 

	private a_2 wxApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		wxApi = c.g(this, "WX_APP_ID_PLACEHOLDER");
		wxApi.aN("WX_APP_ID_PLACEHOLDER");
		wxApi.a(getIntent(), this);
	}

	@Override
	public final void a(final com.b.a.b.d.b resp) {

		String result = null;

		// Only responses whose getType() is 5 are broadcast or toasted; any other type just closes
		// the activity.
		if (resp.getType() == 5) {
			Intent intent = new Intent("wxpay_result");
			
			switch (resp.xG) {
			case 0:
				intent.putExtra("object", "wxpay_success");
				break;
			case -2:
				result = "用户取消操作";
				intent.putExtra("object", "wxpay_cancle");
				break;
			// With no break here, -4 keeps its own message and falls into default. Default adds
			// the fail extra and sets the generic message only when no message was set yet.
			case -4:
				result = "支付失败，认证被否决";
			default:
				intent.putExtra("object", "wxpay_fail");
				if (result == null) {
					result = "支付失败，未知错误";
				}
				break;
			}
			sendBroadcast(intent);
			
			// On success result stays null, so only cancel and failure show a toast and are
			// logged.
			if (!StringUtil.isEmpty(result)) {
				showToast(result);
				StringUtil.LOG.info("onPayFinish, errCode = " + resp.xG + "   result===>"
						+ result);
			}
		}
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent() in step with the newest intent before that intent is passed
		// on.
		setIntent(intent);
		wxApi.a(intent, this);
	}
	
}
