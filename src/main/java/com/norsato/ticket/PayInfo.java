/*
 * Immutable payment details: a detail text, a display label and a type code, all set once in the
 * constructor. hasDetail tests label, not detail.
 */
package com.norsato.ticket;

import com.norsato.tern.cache.StringUtil;

public final class PayInfo {

	public final String detail;
	public final String label;
	public final int type;

	public PayInfo(String detailInfo , String label , int type) {
		this.detail = detailInfo;
		this.label = label;
		this.type = type;
	}
	/**
	 * label 不为空
	 */
	public final boolean hasDetail() {
		return !StringUtil.isEmpty(label);
	}

}
