/*
 * Shows toasts through a Handler, so callers on any thread can post text that is displayed on the
 * thread owning this handler's looper; msg.obj carries the text and msg.arg1 the toast duration.
 */
package com.norsato.station.gtg.ui.format;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.norsato.GTGApplication;
import com.norsato.tern.cache.StringUtil;

public final class ToastHandler extends Handler {
	private GTGApplication app;

	public ToastHandler(GTGApplication app) {
		this.app = app;
	}

	@Override
	public final void handleMessage(Message msg) {
		Toast.makeText(app, StringUtil.toString(msg.obj), msg.arg1).show();
	}

	public final void showErrorCode(int errorCode) {
		Message msg = new Message();
		msg.arg1 = Toast.LENGTH_SHORT;
		// Codes 1 to 5 map to fixed messages, and code 1 checks connectivity to tell a missing
		// connection from a network fault; any other code sends a message with no text set.
		switch (errorCode) {
		case 5:
			msg.obj = "验证错误,请重新登录";
			msg.arg1 = Toast.LENGTH_LONG;
			break;
		case 2:
			msg.obj = "连接超时";
			break;
		case 1:
			if (!app.isNetworkConnected()) {
				msg.obj = "无网络连接";
				msg.arg1 = Toast.LENGTH_LONG;
			} else {
				msg.obj = "网络故障";
			}
			break;
		case 3:
			msg.obj = "服务器忙";
			break;
		case 4:
			msg.obj = "未知错误";
			break;
		default:
			break;
		}
		sendMessage(msg);
	}

	public final void showText(String s) {
		Message msg = new Message();
		msg.obj = s;
		msg.arg1 = Toast.LENGTH_LONG;
		sendMessage(msg);
	}
}
