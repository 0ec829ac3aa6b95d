/*
 * An interface only, with no behaviour of its own. It declares queries that return raw Lists of
 * unstated element type, plus actions such as saving input history and sending feedback.
 */
package com.norsato.system;

import java.util.List;

public interface StationStore {

	Payload getVerify(final String resource);

	List listSpreads();

	List listMessages();

	List listLocalMessages();

	StationMessage addMessage(final String content, final String station);

	void reportActivation();

	String getNewVersion();

	String getExpressIntroUrl();

	List listDistricts();

	boolean sendFeedback(String email, String content);

	List listInputHistories(int type);

	boolean isOwnMessage(StationMessage message);

	/**
	 * 列出消息广播：最近公告和通知
	 * @return 消息列表
	 */
	List listRecentMessages();

	void saveInputHistory(String value, int type);
	
	void refreshDistricts();
}
