package com.norsato.system;

import java.util.List;

/**
 * Read and write access to spreads, messages, input history, districts and stored payloads.
 */
public interface StationStore {

	/**
	 * Returns the named resource together with its raw bytes.
	 */
	Payload getVerify(final String resource);

	List listSpreads();

	List listMessages();

	List listInputHistories();

	StationMessage findMessage(final String sourcePID, final String pid);

	void clearExpiredSpreads();

	String getLastUpdateTime();

	String getStationCode();

	List listDistricts();

	boolean existsInHistory(String value, String clsName);

	List listByType(int type);

	boolean saveMessage(StationMessage message);

	/**
	 * 列出消息广播：最近公告和通知
	 * @return 消息列表
	 */
	List listRecentMessages();

	void updateHistoryType(String value, int type);
	
	void deleteHiddenMessages();
}
