/*
 * Android screen where a user fills in and submits an order for one bus trip, which arrives as a
 * record id in the launching intent. Passenger fields, the ticket count and a server-issued
 * verify-code image are gathered, then checked by validateInput. A confirm dialog comes next, and
 * submitOrder runs SubmitOrderTask in the background. An express mode adds a delivery address
 * built from a district list and that district's street list, whose names are mapped back to
 * numeric codes during validation. The fields verifyImageTask and submitTask act as guards, so
 * only one verify-code load and one submission run at a time; each task clears its guard when it
 * finishes.
 */
package com.norsato.station.gtg.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.system.District;
import com.norsato.system.Payload;
import com.norsato.system.Street;
import com.norsato.tern.UniteId;
import com.norsato.tern.cache.StringUtil;
import com.norsato.ticket.BusTicketOrder;
import com.norsato.ticket.Coach96900;
import com.norsato.ticket.TicketRequest;
import com.norsato.ticket.TicketResult;
import com.norsato.ticket.TicketService;
import com.norsato.util.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 填写订单页面
 */
public class OrderBusEditActivity extends AbstractOrderEditActivity {
    TextView messageView;
    /**
     * Raw District and Street records. districtNames and streetNames hold their names in the same
     * order, so a position chosen in a list dialog indexes both.
     */
    List districts;
    List streets;
    String[] districtNames;
    String[] streetNames;
    /**
     * Codes found by name in validateInput's express branch, or -1 when no name matches. They stay
     * 0 until then, and submitOrder only sends them in express mode.
     */
    int districtId;
    int streetId;
    /**
     * False selects on-site pickup and true selects express delivery. It changes validation, the
     * request shape and the confirm-dialog text.
     */
    boolean expressMode = false;
    /**
     * 乘客：手机号
     */
    AutoCompleteTextView mobileInput;

    /**
     * 乘客：真实姓名
     */
    AutoCompleteTextView realNameInput;

    /**
     * 乘客：证件号，如：身份证号码
     */
    AutoCompleteTextView idCardInput;

    /**
     * 购票数（张）输入
     */
    TextView countView;

    /**
     * 验证码输入
     */
    EditText verifyCodeInput;
    TextView districtView;
    TextView streetView;
    TextView addressView;
    private TextView streetTipView;
    private TextView sceneView;
    private TextView expressView;
    private View expressBar;
    private TextView explainView;


    /**
     * 保存乘客信息
     */
    CheckBox saveInputCheck;
    private TextView coachInfoMore;
    private View coachInfoIndicator;
    Coach96900 coach;
    /**
     * 验证码图片
     */
    private ImageView verifyImageView;

    /**
     * Non-null while a verify-code load is running. Every start site checks it first, and
     * onPostExecute sets it back to null, so tapping the image during a load does nothing.
     */
    private VerifyImageTask verifyImageTask;
    /**
     * 验证码标识
     */
    volatile String verifyId;

    /**
     * Kept so the next load can recycle this bitmap in onPreExecute before decoding a new one.
     */
    private Bitmap verifyBitmap;

    /**
     * Non-null while a submission is in flight, which blocks duplicate submits. Both task
     * callbacks reset it.
     */
    SubmitOrderTask submitTask;

    /**
     * 验证码加载进度条
     */
    private ProgressBar verifyProgress;

    private TicketService ticketService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_edit_96);
        setPageTitle("填写订单");

        // Must be set before any task runs, because SubmitOrderTask calls addBusOrder on it.
        ticketService = (TicketService) serviceContainer.getService(TicketService.class);

        // The coach record is looked up by the UniteId passed under "unite_id". It is stored in
        // the coach field, which later express checks and the request builder read.
        UniteId coachId = (UniteId) getIntent().getSerializableExtra("unite_id");
        Coach96900 curCoach = (Coach96900) serviceContainer.getRecordFor(coachId);
        coach = curCoach;
        new CoachRefreshTask(curCoach).execute(new Void[0]);

        countView = (TextView) findViewById(R.id.tvCount);//设置购票数
        countView.setOnClickListener(this);

        mobileInput = (AutoCompleteTextView) findViewById(R.id.txtMoblie);//手机号码
        realNameInput = (AutoCompleteTextView) findViewById(R.id.txtRealName);//真实姓名
        idCardInput = (AutoCompleteTextView) findViewById(R.id.txtIdCard);//身份证号码
        verifyCodeInput = (EditText) findViewById(R.id.txtVerifyNum);//验证码

        findViewById(R.id.btnSubmit).setOnClickListener(this);

        verifyImageView = (ImageView) findViewById(R.id.ivVerifyImage);//验证码图片
        verifyImageView.setOnClickListener(this);

        verifyProgress = (ProgressBar) findViewById(R.id.pbWait);

        saveInputCheck = (CheckBox) findViewById(R.id.cbSaveInput);

        ((TextView) findViewById(R.id.tvFee)).setText(new StringBuilder().append(
            curCoach.getFee() / 100).append("元").toString());

        // Tapping the summary box toggles the detail text built below; see onClick.
        findViewById(R.id.boxCoachInfo).setOnClickListener(this);
        coachInfoIndicator = findViewById(R.id.ivIndicator);

        TextView subjectView = (TextView) findViewById(R.id.tvSubject);
        Date fromDate = curCoach.getDepartTime();
        // The subject reads "start-dest(day label)". The label comes from the departure date and
        // its day distance from now.
        subjectView.setText(new StringBuilder().append(curCoach.getStartStation()).append(
            "-").append(curCoach.getDestStation()).append("(").append(
                GtgUtil.getDayLabel(fromDate, TimeUtils.daysBetween(fromDate, new Date()))).append(")")
                .toString());

        coachInfoMore = (TextView) findViewById(R.id.tvCoachInfoMore);
        StringBuilder coachInfo = new StringBuilder();
        coachInfo.append("发车时间：").append(GtgUtil.formatDateTimeDefault(fromDate)).append('\n');
        coachInfo.append("班次：").append(curCoach.getName()).append('(').append(curCoach.getNumber()).append(')').append('\n');
        coachInfo.append("车型：").append(curCoach.getCarType());
        coachInfoMore.setText(coachInfo.toString());

        //绑定证件号、手机号码及真实姓名的历史信息
        bindHistoryView(1, idCardInput);
        // The numeric kinds 1 (id card), 2 (mobile) and 3 (real name) must match the kinds passed
        // to saveInputHistory in submitOrder, so saved entries reappear in the right field.
        bindHistoryView(2, mobileInput);
        bindHistoryView(3, realNameInput);

        // The field is still null on a fresh instance, so this starts the first verify-code load.
        if (verifyImageTask == null) {
            verifyImageTask = new VerifyImageTask();
            verifyImageTask.execute(new String[0]);
        }
        messageView = (TextView) findViewById(R.id.tv_msg);
        addressView = (TextView) findViewById(R.id.tv_address);
        streetTipView = (TextView) findViewById(R.id.tv_street_tip);
        streetView = (TextView) findViewById(R.id.tv_street);
        districtView = (TextView) findViewById(R.id.tv_district);
        explainView = (TextView) findViewById(R.id.tv_explain);

        expressBar = findViewById(R.id.v_express);
        sceneView = (TextView) findViewById(R.id.tv_scene);
        expressView = (TextView) findViewById(R.id.tv_express);

        explainView.setOnClickListener(this);
        sceneView.setOnClickListener(this);
        expressView.setOnClickListener(this);
        districtView.setOnClickListener(this);
        streetView.setOnClickListener(this);

        // Starts in on-site pickup mode: express bar and explain link hidden, scene button shown
        // pressed.
        resetExpressMode();

        // Runs after the district and street views are bound, because loadDistricts writes into
        // them.
        loadDistricts();
    }


    /**
     * 加载地区数据
     */
    private void loadDistricts() {
        // The views are only filled when the list is non-empty. Otherwise districtNames and
        // streetNames keep their previous values, which are null on first load.
        districts = systemService.listDistricts();
        if (districts != null && districts.size() > 0) {
            List list = new ArrayList();
            for (Iterator iter = districts.iterator(); iter.hasNext();) {
                District e = (District) iter.next();
                list.add(e.getName());
            }
            // The names are copied into an array in list order because the district dialog's
            // setItems takes a String array.
            districtNames = (String[]) list.toArray(new String[list.size()]);
            districtView.setText(districtNames[0]);
            // The first district's streets become current, and its first street's landmark tip is
            // shown.
            streets = ((District) districts.get(0)).getStreets();
            streetNames = ((District) districts.get(0)).getStreetNames();
            if (streetNames != null && streetNames.length > 0) {
                showStreetTip(0);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2://确认提示窗口
                // The confirm dialog reads expressMode while it is built. onPrepareDialog removes
                // it each time, so the next show rebuilds it with the current mode's text.
                dialog = new Dialog(this, R.style.theme_mydialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.order_alert_dialog);
                dialog.findViewById(R.id.btnOk).setOnClickListener(new BusConfirmClickListener(this, dialog));
                ((TextView) dialog
                    .findViewById(R.id.tipsTxt))
                    .setText(expressMode
                            ? "1.本软件暂不支持购买免费携带儿童票、半价儿童票，以及优待票。" +
                            "如您需购买此类车票，请前往车站购买。\n" +
                            "2.选择快递车票服务，将不提供自助取票服务；" +
                            "如需收件人亲自签收车票，请在备注中说明，并保持电话畅通。\n" +
                            "3.您的有效支付时间为10分钟，请准备好支付银行卡卡号，提交订单后进入支付流程。\n"
                            + "4.车票交易成功后，不提供在线退票功能。" +
                            "如需退票，请前往发车站按照车站管理规定进行退票。"
                            : "1.本软件暂不支持购买免费携带儿童票、半价儿童票，以及优待票。" +
                            "如您需购买此类车票，请前往车站购买。\n" +
                            "2.车票交易成功后，不提供在线退票功能。" +
                            "如需退票，请前往发车站换取纸质车票后，按照车站管理规定进行退票。\n" +
                            "3.自购票成功起，2小时后方可到“珠江通自助取票机”进行取票。\n" +
                            "4.您的有效支付时间为10分钟，请准备好支付银行卡卡号，提交订单后进入支付流程。");
                dialog.setCancelable(true);
                break;
            case 3:
                AlertDialog.Builder district = new AlertDialog.Builder(this);
                district.setTitle("请选择");
                district.setItems(districtNames, new BusItemClickListener(this));
                dialog = district.create();
                break;
            case 4:
                // When the current district has no streets, no dialog is built and null is
                // returned for id 4.
                if (streetNames != null && streetNames.length > 0) {
                    AlertDialog.Builder street = new AlertDialog.Builder(this);
                    street.setTitle("请选择");
                    street.setItems(streetNames, new BusOptionClickListener(this));
                    dialog = street.create();
                }
                break;
            case 5:
                dialog = new Dialog(this, R.style.theme_mydialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.order_alert_dialog);
                // Example: an expressState of 2 gives only the "service paused" line, while an
                // expressState of 1 gives an empty prefix plus the 48-hour rule line.
                String noteInfo = (coach.getExpressState() == 1) ? "" : "快递车票服务已暂停\n\n";
                if ((coach.getExpressState() == 1)) {
                    noteInfo += "抱歉！只有购买发车时间为48小时之后的班次才能选择快递送票服务。\n";
                }
                ((TextView) dialog.findViewById(R.id.tv_title)).setText("不允许快递车票");
                dialog.findViewById(R.id.btnOk).setOnClickListener(new DialogDismissListener(this, dialog));
                ((TextView) dialog.findViewById(R.id.tipsTxt)).setText(noteInfo);
                dialog.setCancelable(true);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialogs 2, 4 and 5 depend on changing state (expressMode, streetNames, coach express
        // state). Removing the cached instance makes the next showDialog call onCreateDialog
        // again, instead of reusing an outdated one.
        switch (id) {
            case 2:
                removeDialog(2);
                break;
            case 4:
                removeDialog(4);
                break;
            case 5:
                removeDialog(5);
                break;
        }
        super.onPrepareDialog(id, dialog);
    }

    /**
     * 选择地区，并切换到该地区的第一个街道
     */
    final void selectDistrict(int index) {
        // Only the upper bound is checked. The index comes from the dialog built over
        // districtNames, so it also indexes districts.
        if (index <= districtNames.length - 1) {
            districtView.setText(districtNames[index]);
            District district = (District) districts.get(index);
            streetNames = district.getStreetNames();
            if (streetNames != null && streetNames.length > 0) {
                // Switching districts resets the street to the new district's first entry and
                // refreshes the landmark tip. With no streets, the street text is cleared, and
                // validateInput then rejects express orders.
                streetView.setText(streetNames[0]);
                streets = district.getStreets();
                showStreetTip(0);
            } else {
                streetView.setText("");
            }
        }
    }

    /**
     * 选择街道
     */
    final void selectStreet(int index) {
        // The index comes from the dialog built over streetNames, the same order as streets, which
        // showStreetTip reads.
        if (index <= streetNames.length - 1) {
            streetView.setText(streetNames[index]);
            showStreetTip(index);
        }
    }

    /**
     * index is a position in streets, the same as in streetNames. A missing street or
     * empty landmark hides the tip.
     */
    final void showStreetTip(int index) {
        Street street = (Street) streets.get(index);
        if (street == null || StringUtil.isEmpty(street.getLandmark())) {
            streetTipView.setVisibility(View.GONE);
        } else {
            streetTipView.setText(street.getLandmark());
            streetTipView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.boxCoachInfo:
                if (coachInfoMore.getVisibility() == View.VISIBLE) {//收起详细信息
                    coachInfoMore.setVisibility(View.GONE);
                    coachInfoIndicator.setSelected(false);
                } else {//展开详细信息
                    coachInfoMore.setVisibility(View.VISIBLE);
                    coachInfoIndicator.setSelected(true);
                }
                break;
            case R.id.btnSubmit://校验通过后弹出确认窗口
                // The inputs are checked before the confirm dialog, and submitOrder checks them
                // again before sending.
                if (!validateInput()) {
                    return;
                }
                showDialog(2);
                break;
            case R.id.tvCount://购票数
                showDialog(1001);
                break;
            case R.id.ivVerifyImage://验证码
                // A tap starts a new code only when no load is running; the old verifyId is handed
                // to the server by the task.
                if (verifyImageTask == null) {
                    verifyImageTask = new VerifyImageTask();
                    verifyImageTask.execute(new String[0]);
                }
                break;
            case R.id.tv_scene://普通现场取票
                resetExpressMode();
                break;
            case R.id.tv_express://快递送票需在发车48小时之前
                // Express is refused when expressState is not 1 or departure is under 48*3600*1000
                // = 172,800,000 ms away. For example, a coach leaving in 47 hours gives a
                // difference below that value, so dialog 5 opens and the mode stays unchanged.
                if (!(coach.getExpressState() == 1) || (coach.getDepartTime().getTime() - System.currentTimeMillis() < 48 * 3600 * 1000)) {
                    showDialog(5);
                }
                else {
                    expressMode = true;
                    expressBar.setVisibility(View.VISIBLE);
                    realNameInput.setHint("收件人姓名");
                    explainView.setVisibility(View.VISIBLE);

                    expressView.setBackgroundResource(R.drawable.btn_kdcp_pressed);
                    sceneView.setBackgroundResource(R.drawable.btn_xcqp);
                }
                break;
            case R.id.tv_district:
                showDialog(3);
                break;
            case R.id.tv_street:
                showDialog(4);
                break;
            case R.id.tv_explain:
                new ExplainLinkTask(this, "请稍候...").execute(new String[0]);
                break;
            default:
                super.onClick(view);
                break;
        }
    }


    /**
     * Restores on-site pickup. The name hint goes back to the pickup person, and the scene button
     * takes the pressed background.
     */
    private void resetExpressMode() {
        expressMode = false;
        expressBar.setVisibility(View.GONE);
        realNameInput.setHint("取票人姓名");

        explainView.setVisibility(View.GONE);

        sceneView.setBackgroundResource(R.drawable.btn_xcqp_pressed);
        expressView.setBackgroundResource(R.drawable.btn_kdcp);
    }


    @Override
    protected final void onTicketCountChosen(String text) {
        countView.setText(text);
    }

    /**
     * 校验通过后保存乘客信息（如已勾选）并提交购票请求
     */
    final void submitOrder() {
        // The submitTask check stops a second tap from sending twice. validateInput runs again
        // here because it also fills districtId and streetId for the express request.
        if (submitTask == null && validateInput()) {
            String mobile = mobileInput.getText().toString();
            String realName = realNameInput.getText().toString();
            // A chosen history entry takes precedence over the typed id-card text. validateInput
            // resolves it the same way, so both check and send the same value.
            String idCard = selectedHistory;
            if (StringUtil.isEmpty(idCard)) {
                idCard = idCardInput.getText().toString();
            }
            String count = countView.getText().toString();
            String verifyCode = verifyCodeInput.getText().toString();
            if (saveInputCheck.isChecked()) {
                systemService.saveInputHistory(mobile, 2);
                systemService.saveInputHistory(idCard, 1);
                systemService.saveInputHistory(realName, 3);
            }
            // The mode is captured now, so toggling express while the task runs does not change
            // how this request is sent.
            submitTask = new SubmitOrderTask(this, "提交中...", expressMode);
            if (expressMode) {
                String message = messageView.getText().toString();
                String address = addressView.getText().toString();
                // The express request adds the district and street codes, the address and the note
                // to the fields of the plain request.
                submitTask.execute(new TicketRequest[]{new TicketRequest(coach.getUniteId().getId(),
                        StringUtil.toInt(count), realName, mobile, idCard, verifyCode, verifyId, districtId, streetId,
                        address, message)});
            } else {
                submitTask.execute(new TicketRequest[]{new TicketRequest(coach.getUniteId().getId(),
                        StringUtil.toInt(count), realName, mobile, idCard, verifyCode, verifyId)});
            }
        }
    }


    /**
     * 验证填写的乘客信息
     * <p/>
     *
     * @return 校验通过返回true，否则返回false并弹出提示信息
     */
    final boolean validateInput() {
        String mobile = mobileInput.getText().toString();
        String realName = realNameInput.getText().toString();
        String idCard = selectedHistory;
        if (StringUtil.isEmpty(idCard)) {
            idCard = idCardInput.getText().toString();
        }
        String count = countView.getText().toString();
        String verifyCode = verifyCodeInput.getText().toString();
        // The first failing check shows its toast and the method returns false. The order is:
        // 4-hour departure limit, phone, name, id card, count, verify code, then the express-only
        // checks.
        Calendar after4hrs = Calendar.getInstance();
        after4hrs.add(Calendar.HOUR_OF_DAY, 4);
        // Example: a coach leaving in 3 hours is before now plus 4 hours, so it is refused. A
        // coach leaving exactly 4 hours from now is also refused, because the test is >=.
        if (after4hrs.getTime().getTime() >= coach.getDepartTime().getTime()) {
            Toast.makeText(this, "无法预定四小时内的班次", Toast.LENGTH_LONG).show();

        } else if (!GtgUtil.isValidPhone(mobile)) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_LONG).show();
            mobileInput.requestFocus();
        } else if (TextUtils.isEmpty(realName)) {
            Toast.makeText(this, "请输入真实姓名", Toast.LENGTH_LONG).show();
            realNameInput.requestFocus();
        } else if (!GtgUtil.isValidIdCard(idCard)) {
            Toast.makeText(this, "请输入正确的身份证号码", Toast.LENGTH_LONG).show();
            idCardInput.requestFocus();
        } else if (TextUtils.isEmpty(count)) {
            Toast.makeText(this, "请输入购票张数", Toast.LENGTH_LONG).show();
            countView.requestFocus();
        } else if (TextUtils.isEmpty(verifyCode)) {
            Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_LONG).show();
        } else {
            if (expressMode) {
                // The 48-hour rule is checked again here, because time may have passed since
                // express mode was chosen.
                if (coach.getDepartTime().getTime() - System.currentTimeMillis() < 48 * 3600 * 1000) {
                    showDialog(5);
                    return false;
                }
                String district = districtView.getText().toString();
                String street = streetView.getText().toString();
                String add = addressView.getText().toString();

                if (StringUtil.isEmpty(district)) {
                    Toast.makeText(this, "请选择地区", Toast.LENGTH_LONG).show();
                    return false;
                }
                if (StringUtil.isEmpty(street)) {
                    Toast.makeText(this, "请选择街道", Toast.LENGTH_LONG).show();
                    return false;
                }
                if (StringUtil.isEmpty(add)) {
                    Toast.makeText(this, "请填写详细地址信息", Toast.LENGTH_LONG).show();
                    return false;
                }
                // The district shown on screen is mapped back to its code by exact name match
                // against the loaded districts; a miss leaves -1 and blocks the order.
                districtId = -1;
                if (districts != null && !StringUtil.isEmpty(district)) {
                    for (Iterator iter = districts.iterator(); iter.hasNext();) {
                        District e = (District) iter.next();
                        if (district.equals(e.getName())) {
                            districtId = e.getCode();
                            break;
                        }
                    }
                }
                if (-1 == districtId) {
                    Toast.makeText(this, "地区信息有误，请稍后再试", Toast.LENGTH_LONG).show();
                    return false;
                }
                // The street is matched only within the streets list of the currently selected
                // district.
                streetId = -1;
                if (streets != null && !StringUtil.isEmpty(street)) {
                    for (Iterator iter = streets.iterator(); iter.hasNext();) {
                        Street e = (Street) iter.next();
                        if (street.equals(e.getName())) {
                            streetId = e.getCode();
                            break;
                        }
                    }
                }
                if (-1 == streetId) {
                    Toast.makeText(this, "街道信息有误，请稍后再试", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * 验证码加载任务
     */

    final class VerifyImageTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {
            // The old id is read and verifyId is cleared before the request, so a submit made
            // during the load does not send an outdated id. verifyId is volatile because this runs
            // off the UI thread.
            String oldName = verifyId;
            verifyId = null;
            return systemService.getVerify(oldName);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Payload p = (Payload) result;
            // The guard is cleared first, so a tap on the image can start another load whatever
            // the outcome.
            verifyImageTask = null;
            verifyProgress.setVisibility(View.GONE);
            verifyImageView.setEnabled(true);
            // A null payload shows the noverify placeholder and leaves verifyId null, so a new
            // code must be loaded before an order can go through with a valid id.
            if (p != null) {
                verifyId = p.name;
                verifyBitmap = BitmapFactory.decodeByteArray(p.data, 0, p.data.length);
                verifyImageView.setImageBitmap(verifyBitmap);
            } else {
                verifyImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.noverify));
            }
        }

        @Override
        protected final void onPreExecute() {
            // The image view is cleared before recycle, so it never draws a recycled bitmap.
            if (verifyBitmap != null) {
                verifyImageView.setImageBitmap(null);
                verifyBitmap.recycle();
                verifyBitmap = null;
            }
            verifyProgress.setVisibility(View.VISIBLE);
            // The image is disabled while loading, which blocks taps, and onPostExecute enables it
            // again.
            verifyImageView.setEnabled(false);
        }
    }

    /**
     * 用户点击确认按钮后,执行购票请求并提交等待结果
     */
    final class SubmitOrderTask extends BaseActivity.ProgressTask {

        TicketResult orderResult;

        boolean expressFlag;


        public SubmitOrderTask(
            Activity context, String message, boolean expressFlag) {
            super(context, message, false);
            this.expressFlag = expressFlag;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The result is kept in a field so the success callback can read it. The returned
            // Boolean only tells whether any result came back.
            orderResult = ticketService.addBusOrder((TicketRequest) params[0], expressFlag);
            return orderResult != null;
        }

        @Override
        public final void onTaskSucceeded() {
            submitTask = null;
            // State 1 opens the order detail screen for the new order's UniteId and closes this
            // one. Any other state shows dialog 1002 and keeps the form.
            if (1 == orderResult.state) {
                Intent intent = new Intent(OrderBusEditActivity.this, OrderBusDetailActivity.class);
                intent.putExtra("unite_id", ((BusTicketOrder) orderResult.order).getUniteId());
                startActivity(intent);
                finish();
            } else {
                showDialog(1002);
            }
        }

        @Override
        public final void onTaskFailed() {
            // The verify code is reloaded after a failed submission unless a load is already
            // running.
            submitTask = null;//清除引用
            if (verifyImageTask == null) {
                verifyImageTask = new VerifyImageTask();
                verifyImageTask.execute(new String[0]);
            }
        }
    }

    private final class ExplainLinkTask extends BaseActivity.ProgressTask {

        String explainUrl;

        public ExplainLinkTask(Activity context, String message) {
            super(context, message);
        }

        @Override
        protected final Object doInBackground(Object... urls) {
            // Success depends only on getting a non-empty link, which is then passed to the
            // explain screen under "object".
            explainUrl = systemService.getExpressIntroUrl();

            return !StringUtil.isEmpty(explainUrl);
        }

        @Override
        protected final void onTaskSucceeded() {
            Intent intent = new Intent(OrderBusEditActivity.this, ExpressExplainActivity.class);
            intent.putExtra("object", explainUrl);
            startActivity(intent);
        }

        @Override
        protected final void onTaskFailed() {
            showToast("加载快递说明链接异常,请稍后再试");
        }
    }
}
