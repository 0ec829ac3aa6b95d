/*
 * Parses payment-promotion JSON text into a title, an end date, a rule heading and a list of
 * rules. Instances are built only through of. isValid checks the title and that the end date has
 * not passed, and getRules joins the heading and rules into display text.
 */
package com.norsato.ticket;

import com.norsato.tern.cache.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付活动的附加信息，由 JSON 字符串解析出标题、结束时间和规则。
 */
public final class PayExtraKeys {
    public static String TILE_KEY = "pay_event_tile";// 标题键
    public static String RULES_KEY = "pay_event_rules";// 规则键
    private Date endDate = null;// 结束时间
    private String title = null;// 标题
    private String ruleTitle;// 规则标题
    private List rules = new ArrayList();// 规则集合

    private PayExtraKeys(String str) {
        // Null or empty input leaves every field at its default: a null title and date and an
        // empty rule list.
        if (!StringUtil.isEmpty(str)) {
            try {
                // Keys are read in the order title, ruletilte, end, rules. A missing key or
                // malformed text throws JSONException, which is printed, and every field after
                // that point stays unset.
                JSONObject json = new JSONObject(str);
                this.title = json.getString("title");
                this.ruleTitle = json.getString("ruletilte");
                String endTime = json.getString("end");
                if (!StringUtil.isEmpty(endTime)) {
                    this.endDate = StringUtil.parseDate(endTime);
                }
                JSONArray jsonArr = json.getJSONArray("rules");
                if ((jsonArr != null) && (jsonArr.length() > 0)) {
                    for (int i = 0; i < jsonArr.length(); i++) {
                        this.rules.add(jsonArr.getString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static PayExtraKeys of(String str) {
        return new PayExtraKeys(str);
    }

    public final boolean isValid() {
        // Needs a non-empty title and an end date not earlier than now. An end date equal to the
        // current moment still counts as valid.
        return (this.endDate != null) && (!StringUtil.isEmpty(this.title))
                && (!this.endDate.before(new Date()));
    }

    public final boolean hasRules() {
        return (this.rules != null) && (this.rules.size() != 0);
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getRules() {
        if ((this.rules != null) && (this.rules.size() != 0)) {
            StringBuilder sb = new StringBuilder();
            if (!StringUtil.isEmpty(this.ruleTitle)) {
                sb.append(this.ruleTitle);
            }
            Iterator iterator = this.rules.iterator();
            while (iterator.hasNext()) {
                String s = (String) iterator.next();
                // A newline goes before a rule only once some text exists. So heading R with rules
                // a and b gives R, a and b on three lines, and with no heading it gives a and b on
                // two lines with no leading newline.
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(s);
            }
            return sb.toString();
        }
        return null;
    }
}
