package com.norsato.ticket;

import com.norsato.station.gtg.ui.TicketData;
import com.norsato.tern.UniteId;

import java.util.Date;
import java.util.List;

/**
 * 电子票服务接口
 */
public interface TicketService {

	/**
	 * 刷新超过一天的本地站点信息
	 */
	public void refreshStations();
	/**
	 * 查询扫描站点的名称
	 */
	public String getStationName(String station);

	/**
	 * 导入站点信息
	 */
	public void saveStations(String str);
	/**
	 * 获取支付信息
	 */
	public PayInfo payOrder(AbstractOrder order , int pay);
/**
 * 查询未到时间的提醒
 */
	public List getPendingAlarms();
/**
 * 查询站点信息
 */
	public List listStations();
/**
 * 查询到期的提醒
 */
	public List getDueAlarms();
/**
 * 查询乘客订单
 */
	public List searchOrders(String idCard , boolean history);
	
	/**
	 * 查询某地的班次信息
	 * @param request 订票请求条件
	 */
	public List searchScanCoaches(TicketData request);
	
	/**
	 * Refreshes one coach's price. loadPrices handles a list.
	 */
	public void updatePrice(AbstractCoach coach);
	/**
	 * 查询班次票价
	 */
	public void loadPrices(List list);
	/**
	 * 查询本地已完成的订单
	 */
	public List getCompletedOrders();
	/**
	 * 查询班次信息
	 */
	public List searchCoaches(TicketInfo info);
	/**
	 * 根据联合id查询订单
	 */
	public AbstractOrder getOrder(UniteId id);
	/**
	 * 更新订单
	 * @param order 订单信息
	 */
	public AbstractOrder notifyPay(AbstractOrder order);
	/**
	 * 查询线路名称
	 */
	public List getRouteNames(List list);
	/**
	 * 获取报警信息
	 */
	public OrderAlarm createAlarm(Date date , String message);
	
	/**
	 * Returns whether the server accepted the booking.
	 */
	public boolean addBookOrder(TicketRequest request);
	
	/**
	 * 解析扫描的二维码
	 */
	public String getQRCode(String content);
	
	/**
	 * 订票
	 * @param request 订次请求
	 */
	public TicketResult addBusOrder(TicketRequest request , boolean express);
	/**
	 * 精准订票
	 * @param request 订次请求
	 */
	public TicketResult addPmpBusOrder(TicketRequest request);
	/**
	 * 精准番禺订票
	 * @param request 订次请求
	 */
	public TicketResult addPmpPanyuOrder(TicketRequest request);

	/**
	 * Like addBusOrder and addPmpPanyuOrder, the result has state 1 with an order and state 2 when
	 * no order was produced.
	 */
	public TicketResult addPanyuOrder(TicketRequest request);
}
