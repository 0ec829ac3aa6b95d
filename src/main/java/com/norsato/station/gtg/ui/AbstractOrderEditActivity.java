/*
 * Base for order-editing screens that prefills auto-complete inputs from saved input history,
 * rechecks a coach's fare in the background and builds the dialogs those steps show.
 * bindHistoryView loads one document type's history, puts entry 0 into the field and attaches an
 * adapter and listeners. For type 1 the field shows masked text, while historyValues keeps the raw
 * values and selectedHistory holds the raw value behind the prefilled text. CoachRefreshTask
 * updates the fare off the main thread and, if it changed, writes tipsText and shows dialog 1003,
 * which reads tipsText when it is built.
 */
package com.norsato.station.gtg.ui;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.norsato.station.gtg.R;
import com.norsato.station.gtg.ui.format.DropDownListener;
import com.norsato.station.gtg.ui.format.GtgUtil;
import com.norsato.system.InputHistory;
import com.norsato.tern.cache.StringUtil;
import com.norsato.ticket.AbstractCoach;
import com.norsato.ticket.TicketService;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractOrderEditActivity extends BaseActivity {

    /**
     * Raw values that line up index for index with the masked strings in the adapter; it is only
     * allocated in bindHistoryView for doctype 1.
     */
    protected List<String> historyValues;
    /**
     * Raw value behind the masked text that bindHistoryView puts into the field.
     */
    protected String selectedHistory;
    private AdapterView.OnItemClickListener historyItemClickListener = new OrderItemClickListener(this);
    private TextWatcher historyTextWatcher = new OrderEditTextWatcher(this);
    /**
     * Created in onCreate and shared by every bound input for both focus and click events.
     */
    private DropDownListener historyFocusListener;
    private TicketService ticketService;
    /**
     * Message shown in dialog 1003; it stays empty until CoachRefreshTask sees a fare change.
     */
    private String tipsText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // CoachRefreshTask uses this service, so such tasks can only run after onCreate.
        this.ticketService = (TicketService) serviceContainer
                .getService(TicketService.class);
        this.historyFocusListener = new DropDownListener(this);
    }

    // 绑定数据到输入框
    final protected void bindHistoryView(final int doctype,
            final AutoCompleteTextView input) {
        final List<InputHistory> list = systemService
                .listInputHistories(doctype);
        if (list.size() > 0) {
            // Entry 0 of the list is the value used to prefill the field.
            String target = list.get(0).getValue();
            if (1 == doctype) { // 身份证号类型
                // A new list is made on each type 1 call, so historyValues holds only this call's
                // values.
                historyValues = new ArrayList<String>(5);
                String idcard = GtgUtil.maskIdCard(target);
                // If masking gives empty text, the field is left as it was and selectedHistory is
                // not set.
                if (!StringUtil.isEmpty(idcard)) {
                    selectedHistory = target;
                    input.setText(idcard);
                    // Puts the cursor after the last character.
                    input.setSelection(idcard.length());
                }
            } else {
                input.setText(target);
                input.setSelection(target.length());
            }
            // For type 1, an entry is added to both lists or to neither, which keeps them aligned.
            // For example, three entries where the second masks to empty give two shown items and
            // two raw values at indexes 0 and 1.
            List<String> values = new ArrayList<String>(list.size());
            for (int i = 0; i < list.size(); i++) {
                String raw = list.get(i).getValue();
                if (1 == doctype) { // 身份证号类型
                    String idcard = GtgUtil.maskIdCard(raw);
                    if (!StringUtil.isEmpty(idcard)) {
                        values.add(idcard);
                        historyValues.add(raw);
                    }
                } else {
                    values.add(raw);
                }

            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    R.layout.input_history_item, values);
            input.setAdapter(adapter);
            // Suggestions appear after one typed character.
            input.setThreshold(1);

            input.setOnFocusChangeListener(this.historyFocusListener);
            input.setOnClickListener(historyFocusListener);

            // Only type 1 inputs, whose shown text differs from the stored value, get the
            // item-click listener and the text watcher.
            if (1 == doctype) {
                input.setOnItemClickListener(historyItemClickListener);
                input.addTextChangedListener(historyTextWatcher);

            }
        }
    }

    /**
     * Holds the fee read when the task is built, so it can compare that fee with the value after
     * the update. Fees are divided by 100 for display.
     */
    protected final class CoachRefreshTask extends AsyncTask<Object, Object, Object> {
        int coachFee;
        AbstractCoach coach;

        @Override
        protected final Object doInBackground(Object... params) {
            // updatePrice is given the same coach object, so its old fee is known only from
            // coachFee.
            AbstractOrderEditActivity.this.ticketService.updatePrice(this.coach);
            // Passes the coach to onProgressUpdate, which runs on the UI thread; the task returns
            // no result.
            publishProgress(new AbstractCoach[] { this.coach });
            return null;
        }

        @Override
        protected final void onProgressUpdate(Object... values) {
            // The activity may have closed while the background work ran.
            if (AbstractOrderEditActivity.this.isFinishingOrDestroyed()) {
                return;
            }
            AbstractCoach coach = (AbstractCoach) values[0];
            // An unchanged fee shows nothing.
            if (this.coachFee != coach.getFee()) {
                // Integer division drops the remainder, so a fee of 2550 is shown as 25.
                AbstractOrderEditActivity.this.tipsText = "班次票价有变动，已由 " + (this.coachFee / 100)
                        + "元 更新为 " + (coach.getFee() / 100) + "元 ，是否继续购买?";

                TextView viewFee = (TextView) AbstractOrderEditActivity.this.findViewById(R.id.tvFee);
                viewFee.setText(new StringBuilder(String.valueOf(coach
                        .getFee() / 100)).append("元").toString());

                showDialog(1003);
            }
        }

        /**
         * The fee is read here, so the task must be built before anything updates the coach.
         */
        public CoachRefreshTask(AbstractCoach coach) {
            this.coachFee = coach.getFee();
            this.coach = coach;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Dialog 1001 offers the counts 1 to 5, and the chosen item goes to
        // OrderEditChoiceListener.
        if (1001 == id) {
            Builder builder = new Builder(this);
            final String[] items = { "1", "2", "3", "4", "5" };
            builder.setTitle("请选择");
            builder.setItems(items, new OrderEditChoiceListener(this, items));
            dialog = builder.create();
        } else if (1002 == id) {
            Builder builder = new Builder(this);
            builder.setTitle("订单提交失败");
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage("建议您选择其他班次");
            builder.setPositiveButton(R.string.ok,
                    new OrderEditFinishListener(this));

            AlertDialog alertDialog = builder.create();
            // Touching outside the dialog does not close it, so the user has to press OK.
            alertDialog.setCanceledOnTouchOutside(false);
            dialog = alertDialog;
        } else if (1003 == id) {
            // Custom dialog with no title bar, built from the order_alert_dialog layout.
            dialog = new Dialog(this, R.style.theme_mydialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            dialog.setContentView(R.layout.order_alert_dialog);

            TextView txt = (TextView) dialog.findViewById(R.id.tv_title);
            txt.setText("注意");
            dialog.findViewById(R.id.btnOk).setOnClickListener(new DismissDialogListener(this, dialog));
            ((TextView) dialog.findViewById(R.id.btnOk)).setText("继续购买");
            ((TextView) dialog.findViewById(R.id.btnCancle)).setText("重新选择");
            dialog.findViewById(R.id.btnCancle).setVisibility(View.VISIBLE);
            dialog.findViewById(R.id.btnCancle).setOnClickListener(new ConfirmDismissListener(this, dialog));
            ((TextView) dialog.findViewById(R.id.tipsTxt)).setText(this.tipsText);
            dialog.setCancelable(true);
        } else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Hook for subclasses; it does nothing by default.
     */
    protected void onTicketCountChosen(String count) {
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (1003 == id) {
            // Removing the managed dialog each time it is prepared makes the next showDialog(1003)
            // build it again, so it shows the current tipsText.
            removeDialog(1003);
        }
        super.onPrepareDialog(id, dialog);
    }
}
