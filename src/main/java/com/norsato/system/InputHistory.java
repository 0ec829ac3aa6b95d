/*
 * Persistent input-history entry holding a value, an integer type and a timestamp. Its id is
 * either given directly or derived from the value.
 */
package com.norsato.system;

import com.norsato.system.persist.PersistenceSource;
import com.norsato.tern.cache.StringUtil;
import com.norsato.tern.ext.AbstractPersistent;

import java.util.Date;

/**
 * 输入框历史记录缓存
 *
 */
public class InputHistory extends AbstractPersistent {
	private String value;
	
	private int type;
	private Date timestamp;

	public InputHistory(PersistenceSource s, String id) {
		super(s, id);
	}

	public InputHistory(PersistenceSource s, String value, int type) {
		// The id is the value passed through StringUtil.normalize with every "%" removed. Values
		// that match after that step share one id.
		super(s, StringUtil.normalize(value).replace("%", ""));
		this.value = value;
		this.type = type;
	}

	public final Date getTimestamp() {
		return timestamp;
	}

	public final void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public final void updateTimestamp() {
		// This is the only method here that persists: it stamps the current time and then calls
		// the inherited flush().
		this.timestamp = new Date();
		flush();
	}

	public final int getType() {
		return type;
	}

	public final void setType(int type) {
		this.type = type;
	}

	public final String getValue() {
		return value;
	}

	public final void setValue(String value) {
		this.value = value;
	}

}
