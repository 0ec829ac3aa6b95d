/*
 * Base for payment screens: it loads the order named by the "unite_id" extra, requests payment
 * data for the chosen channel, starts a UnionPay or WeChat payment and reports outcomes through
 * dialogs and abstract hooks. initPayPage calls super.onCreate itself, so a subclass calls it in
 * place of that call. The order comes from the service container or from OrderLoadTask, goes
 * through OrderRefreshTask if needRefresh is true, and ends in onOrderLoaded. Those tasks also set
 * orderExpireTime for isOrderExpired. PayRequestTask stores payInfo and hands it to startUnionPay
 * or startWxPay. onActivityResult handles request code 10, and a receiver registered for
 * "wxpay_result" is unregistered on back press or destroy.
 */
package com.norsato.station.gtg.ui;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Window;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.PluginInstaller;
import com.norsato.tern.CoachPeriod;
import com.norsato.tern.UniteId;
import com.norsato.tern.cache.StringUtil;
import com.norsato.ticket.AbstractOrder;
import com.norsato.ticket.PayExtraKeys;
import com.norsato.ticket.PayInfo;
import com.norsato.ticket.TicketService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractPayActivity extends BaseActivity {
  /**
   * Pairs a channel label with the id that payChannel is compared against.
   */
  public static final CoachPeriod UNION_PAY = new CoachPeriod("手机银联-示例站", 109);
  public static final CoachPeriod WECHAT_PAY = new CoachPeriod("手机微信支付-示例应用", 94);
  protected int payChannel;
  /**
   * onActivityResult reports a pay duration only when this is above zero; it is on the
   * elapsedRealtime clock.
   */
  private long payStartTime;
  protected TicketService ticketService;
  protected AbstractOrder currentOrder;
  PayInfo payInfo;
  /**
   * Stop flag set by stopCountdown and onDestroy; nothing in this class resets it.
   */
  boolean countdownStopped = false;
  Handler handler = new PayCountdownHandler(this);
  private Thread countdownThread;
  /**
   * Deadline on the elapsedRealtime clock; it stays 0 until OrderLoadTask or OrderRefreshTask sets
   * it.
   */
  private long orderExpireTime;
  private UniteId uniteId;
  protected com.b.a.b.g.a_2 wxApi;
  protected PayExtraKeys wxPromo;
  protected PayExtraKeys unionPromo;
  /**
   * Set on a "success" result; it switches OrderRefreshTask from getOrder to notifyPay.
   */
  protected boolean paid = false;
  /**
   * Keeps the receiver from being registered or unregistered twice.
   */
  boolean receiverRegistered = false;

  BroadcastReceiver wxPayReceiver = new WxPayResultReceiver(this);

  protected final void initPayPage(Bundle bundle, int layoutResId, String title) {
    super.onCreate(bundle);
    setContentView(layoutResId);

    setPageTitle(title);
    this.ticketService = (TicketService) this.serviceContainer.getService(TicketService.class);

    this.uniteId = ((UniteId) getIntent().getSerializableExtra("unite_id"));
    AbstractOrder order = (AbstractOrder) this.serviceContainer.getRecordFor(this.uniteId);
    this.currentOrder = order;
    this.wxApi = com.b.a.b.g.c.g(this, "YOUR_WECHAT_APP_ID");
    this.wxApi.aN("YOUR_WECHAT_APP_ID");

    // There are three paths. With no cached record the order is loaded, a stale record is
    // refreshed, and any other record goes straight to onOrderLoaded.
    if (this.currentOrder == null) {
      new OrderLoadTask(this).execute(new String[0]);
    }else {
      if(order.needRefresh()) {
        new OrderRefreshTask(this).execute(new Boolean[0]);
      }else {
        onOrderLoaded(order);
      }
    }
  }

  protected final boolean isOrderExpired() {
    // getPayRemainTime is added to elapsedRealtime, so it counts milliseconds. A remaining time of
    // 900000 set at 1000 expires once the clock reaches 901000.
    return SystemClock.elapsedRealtime() >= this.orderExpireTime;
  }

  /**
   * Returns true only if the plugin is already installed. Otherwise it tries to open or install
   * the plugin, shows dialog 10 if that fails, and returns false in both cases.
   */
  protected final boolean checkPaySupport() {
    boolean b = false;
    if (PluginInstaller.isUnionPayInstalled(this)) {
      b = true;
    } else {
      if (!PluginInstaller.openOrInstallPlugin(this)) showDialog(10);
    }
    return b;
  }

  final class OrderRefreshTask extends BaseActivity.ProgressTask {

    @Override
    protected final Object doInBackground(Object[] params) {
      if (AbstractPayActivity.this.paid) {
        // After payment the notifyPay result replaces the order, and orderExpireTime is left
        // unchanged.
        AbstractOrder order = AbstractPayActivity.this.ticketService.notifyPay(AbstractPayActivity.this.currentOrder);

        if (order != null) {
          AbstractPayActivity.this.currentOrder = order;

          return Boolean.valueOf(true);
        }
      } else {
        // Reads the id from currentOrder, so this branch needs a current order.
        AbstractOrder order = AbstractPayActivity.this.ticketService.getOrder(AbstractPayActivity.this.currentOrder.getUniteId());

        if (order != null) {
          AbstractPayActivity.this.orderExpireTime = (SystemClock.elapsedRealtime() + order.getPayRemainTime());

          AbstractPayActivity.this.currentOrder = order;
          return Boolean.valueOf(true);
        }
      }
      // Returns false when the service returns no order.
      return Boolean.valueOf(false);
    }

    public OrderRefreshTask(Activity activity) {
      super(activity, "正在刷新订单...", false);
    }

    @Override
    public final void onTaskSucceeded() {
      AbstractPayActivity.this.onOrderLoaded(AbstractPayActivity.this.currentOrder);
    }

    @Override
    protected final void onTaskFailed() {
      AbstractPayActivity.this.showDialog(15);
    }
  }

  private final class OrderLoadTask extends BaseActivity.ProgressTask {

    public OrderLoadTask(Activity activity) {
      super(activity, "请稍候...");
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      AbstractOrder order = AbstractPayActivity.this.ticketService.getOrder(AbstractPayActivity.this.uniteId);

      boolean b = false;

      if (order != null) {
        AbstractPayActivity.this.orderExpireTime = (SystemClock.elapsedRealtime() + order.getPayRemainTime());

        AbstractPayActivity.this.currentOrder = order;
        b = true;
      }

      return Boolean.valueOf(b);
    }

    @Override
    protected final void onTaskSucceeded() {
      super.onTaskSucceeded();
      // A freshly loaded order can still need a refresh, so the refresh task is chained here.
      if(AbstractPayActivity.this.currentOrder.needRefresh()) {
        new AbstractPayActivity.OrderRefreshTask(AbstractPayActivity.this).execute(new Boolean[0]);
      }else {
        AbstractPayActivity.this.onOrderLoaded(AbstractPayActivity.this.currentOrder);
      }
    }

    @Override
    protected final void onTaskFailed() {
      super.onTaskFailed();
      AbstractPayActivity.this.showToast("加载订单信息失败~");
      // If loading fails, the activity closes after the toast.
      AbstractPayActivity.this.finish();
    }
  }

  protected abstract void onOrderLoaded(AbstractOrder order);

  protected abstract void onCountdownTick(int remainSeconds);

  protected abstract void onPayRequestFailed();

  protected abstract void onPayCancelled();

  protected abstract void onPayFailed();

  protected abstract void onPaySucceeded();

  protected class PayRequestTask extends BaseActivity.ProgressTask {
    protected PayRequestTask(Activity activity, String message) {
      super(activity, message, false);
    }

    @Override
    protected Object doInBackground(Object[] params) {
      // payInfo is written on the background thread and read in onTaskSucceeded.
      AbstractPayActivity.this.payInfo = AbstractPayActivity.this.ticketService
          .payOrder(AbstractPayActivity.this.currentOrder, AbstractPayActivity.this.payChannel);

      if (AbstractPayActivity.this.payInfo != null) {
        return Boolean.valueOf(true);
      }

      return Boolean.valueOf(false);
    }

    @Override
    public final void onTaskSucceeded() {
      // Without detail, the payment starts on the chosen channel; with detail, dialog 11 is shown.
      // A channel id that matches neither constant starts nothing.
      if (!AbstractPayActivity.this.payInfo.hasDetail()) {
        if (AbstractPayActivity.this.payChannel == AbstractPayActivity.UNION_PAY.id) {
          AbstractPayActivity.this.startUnionPay(AbstractPayActivity.this.payInfo);
        }else if(AbstractPayActivity.this.payChannel == AbstractPayActivity.WECHAT_PAY.id) {
          AbstractPayActivity.startWxPay(AbstractPayActivity.this, AbstractPayActivity.this.payInfo);
        }
      } else {
        AbstractPayActivity.this.showDialog(11);
      }
    }

    @Override
    public final void onTaskFailed() {
      AbstractPayActivity.this.onPayRequestFailed();
    }
  }

  protected final void startUnionPay(PayInfo payInfo) {
    int ret=0;
    // The mode is "01" when payInfo has detail and "00" otherwise, and it is passed along with
    // that detail.
    String serverMode = (payInfo.hasDetail() ? "01" : "00");
    ret = com.c.a_2.b(this, payInfo.detail, serverMode);

    // A return value of -1 shows dialog 16, which offers to install the plugin.
    if (-1 == ret) {
      showDialog(16);
    }
  }

  // Copies the bundled UnionPay plugin when it is missing, then opens the package installer
  static boolean installPluginApk(AbstractPayActivity activity, Context context) {
    String path = new StringBuilder(String.valueOf(context.getFilesDir().getAbsolutePath()))
        .append(File.separator).append("UPPayPluginEx.apk").toString();
    boolean installed;
    // The asset is copied only when the file is missing. If the copy fails, no installer is opened
    // and the method returns false.
    if (!new File(path).exists() && !copyPluginApk(context)) {
      installed = false;
    } else {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      // Points the viewer intent at the file in the app's files directory, with the
      // package-archive type.
      intent.setDataAndType(Uri.parse("file:" + path), "application/vnd.android.package-archive");
      activity.startActivity(intent);
      installed = true;
    }
    return installed;
  }

  static boolean copyPluginApk(Context context) {
    // Copies the asset in 1024-byte chunks until read returns 0 or less. Any IOException makes the
    // method return false, and try-with-resources closes both streams.
    boolean rt = true;
    try (InputStream in = context.getAssets().open("UPPayPluginEx.apk");
        FileOutputStream out = context.openFileOutput("UPPayPluginEx.apk",
            Context.MODE_PRIVATE)) {
      byte[] buf = new byte[1024];
      while (true) {
        int size = in.read(buf);
        if (size <= 0) {
          break;
        }
        out.write(buf, 0, size);
      }
    } catch (IOException e) {
      rt = false;
    }
    return rt;
  }


  protected final void startCountdown(int maxCount) {
    // countdownThread is never cleared, so only the first call starts a thread, even after the
    // countdown has stopped.
    if(countdownThread == null) {
      countdownThread = new PayCountdownThread(this, maxCount);
      countdownThread.start();
    }
  }

  protected final void stopCountdown() {
      countdownStopped = true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Other request codes and null data are ignored.
    if (10 == requestCode && data != null) {
      String str = "";
      if(payStartTime > 0) {
        // The duration in milliseconds is cast to int.
        StatService.onEventDuration(this, "pay_time", "pay_time", (int)(SystemClock.elapsedRealtime() - payStartTime));
      }

      str = data.getStringExtra("pay_result");
      // Only "success", "fail" and "cancel" get a dialog; any other value is ignored.
      if (str.equals("success")) {
        // Set before the dialog, so a later refresh calls notifyPay.
        paid = true;
        StatService.onEvent(this, "pay_success", "pay_success");
        showDialog(12);
      } else if (str.equals("fail")) {
        StatService.onEvent(this, "pay_fail", "pay_fail");
        showDialog(13);
      } else if (str.equals("cancel")) {
        StatService.onEvent(this, "pay_cancel", "pay_cancel");
        showDialog(14);
      }
    }
  }

  @Override
  protected void onDestroy() {
    // This sets the same flag stopCountdown sets.
    countdownStopped = true;
    handler = null;
    if(receiverRegistered && wxPayReceiver != null) {
      unregisterReceiver(wxPayReceiver);
      receiverRegistered = false;
    }
    super.onDestroy();
  }

  static void startWxPay(AbstractPayActivity activity, PayInfo payInfo) {
    // Registers only once per activity; the receiver stays until back press or destroy.
    if(!activity.receiverRegistered) {
      activity.registerReceiver(activity.wxPayReceiver, new IntentFilter("wxpay_result"));
      activity.receiverRegistered = true;
    }

    try {
      // The detail must be JSON with seven string fields. A missing field throws JSONException,
      // which shows a toast and logs the message.
      JSONObject json = new JSONObject(payInfo.detail);
      com.b.a.b.f.a_2 request = new com.b.a.b.f.a_2();

      request.xS = json.getString("appid");
      request.xT = json.getString("partnerid");
      request.xU = json.getString("prepayid");
      request.xV = json.getString("noncestr");
      request.xW = json.getString("timestamp");
      request.xX = json.getString("package");
      request.xY = json.getString("sign");

      // A false return shows a failure toast.
      if(!activity.wxApi.a(request)) {
        activity.showToast("调起微信失败");
      }
    } catch (JSONException e) {
      activity.showToast("调起微信失败，读取支付数据出错，请稍后再试~");
      StringUtil.LOG.error("请求支付失败，json数据出错" + e.getMessage());
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();

    // Unregisters after the back press.
    if(receiverRegistered && wxPayReceiver != null) {
      unregisterReceiver(wxPayReceiver);
      receiverRegistered = false;
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog=null;

    if (10 == id) {
      Builder builder = new Builder(this);
      builder.setTitle("温馨提示");
      builder.setMessage("获取支付控件失败，请先安装银联安全支付控件~");
      builder.setPositiveButton("确定", null);
      dialog = builder.create();
    } else if (16 == id) {
      Builder builder = new Builder(this);
      builder.setTitle("温馨提示");
      builder.setMessage("，检测银联控件失败，是否安装银联安全支付控件~");
      builder.setPositiveButton("确定", new PayCheckListener(this));
      builder.setNegativeButton("取消", new PayToastListener(this));
      dialog = builder.create();
    } else if (12 == id) {
      Builder builder = new Builder(this);
      builder.setTitle("支付结果");
      builder.setMessage("支付成功！");
      builder.setPositiveButton("确定", new PayConfirmListener(this));
      builder.setCancelable(false);
      dialog = builder.create();
    }else if(13 == id) {
      Builder builder = new Builder(this);
      builder.setTitle("支付结果");
      builder.setMessage("支付失败!");
      builder.setPositiveButton("确定", new PayCancelListener(this));
      builder.setCancelable(false);
      dialog = builder.create();
    }else if(14 == id) {
      Builder builder = new Builder(this);
      builder.setTitle("支付结果");
      builder.setMessage("支付取消!");
      builder.setPositiveButton("确定", new PayCloseListener(this));
      builder.setCancelable(false);
      dialog = builder.create();
    }else if (11 == id) {
      Builder builder = new Builder(this);
      builder.setMessage("请选择支付方式");
      String str = null;
      // The positive label matches the channel; for any other channel it stays null.
      if(payChannel == UNION_PAY.id) {
        str = "银联支付";
      }else if(payChannel == WECHAT_PAY.id) {
        str = "微信支付";
      }
      builder.setPositiveButton(str, new PayMethodSelectListener(this));
      builder.setNegativeButton("测试支付", new PayTimeStartListener(this));
      builder.setCancelable(false);
      dialog = builder.create();
      // The title feature is requested after create and before the dialog is shown.
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    } else if (15 == id) {
      Builder builder = new Builder(this);
      builder.setIcon(android.R.drawable.ic_dialog_info);
      builder.setTitle("提示");
      builder.setMessage("刷新订单失败。");
      // "Retry" goes to PayRetryListener, and "Cancel" only closes the dialog.
      builder.setPositiveButton("重试", new PayRetryListener(this));
      builder.setNegativeButton("取消", null);
      builder.setCancelable(false);
      dialog = builder.create();
    } else {
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  /**
   * Both promos follow the same rule. A null from PayExtraKeys.of leaves the view alone, and a
   * valid promo shows its title. An expired promo gets "(已结束)" (ended) only if the view already
   * shows text, so title "X" becomes "X(已结束)" while a blank view stays blank.
   */
  public final void refreshPromos() {
    this.wxPromo = PayExtraKeys.of(this.currentOrder.getWxPayTips());
    if (this.wxPromo != null) {
      TextView txt = (TextView) findViewById(R.id.tv_wx_promo);
      if (this.wxPromo.isValid() == true) {
        txt.setText(this.wxPromo.getTitle());
      } else {
        if (StringUtil.isEmpty(txt.getText().toString()) == false) {
          txt.setText(new StringBuilder(String.valueOf(this.wxPromo.getTitle()))
              .append("(已结束)").toString());
        }
      }
    }

    this.unionPromo = PayExtraKeys.of(this.currentOrder.getYlPayTips());

    if (this.unionPromo != null) {
      TextView txt = (TextView) findViewById(R.id.tv_yl_promo);
      if (this.unionPromo.isValid() == true) {
        txt.setText(this.unionPromo.getTitle());
      } else {
        if (StringUtil.isEmpty(txt.getText().toString()) == false) {
          txt.setText(new StringBuilder(String.valueOf(this.unionPromo.getTitle()))
              .append("(已结束)").toString());
        }
      }
    }
  }

  public final void openPromoDetail(int channel) {
    Intent intent = new Intent(this, PayEventDetailActivity.class);
    // The channel picks which promo's title and rules go into the intent. An unknown channel shows
    // a toast and returns before starting anything.
    if(UNION_PAY.id == channel) {
      intent.putExtra(PayExtraKeys.TILE_KEY, this.unionPromo.getTitle());
      intent.putExtra(PayExtraKeys.RULES_KEY, this.unionPromo.getRules());
    }else if(WECHAT_PAY.id == channel) {
      intent.putExtra(PayExtraKeys.TILE_KEY, this.wxPromo.getTitle());
      intent.putExtra(PayExtraKeys.RULES_KEY, this.wxPromo.getRules());
    }else {
      showToast("支付渠道不正确");
      return;
    }

    startActivity(intent);
  }
}
