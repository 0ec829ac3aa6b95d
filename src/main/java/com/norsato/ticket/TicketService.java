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
	 * 清除缓存
	 */
	public void clearCache();
	/**
	 * 核准订单
	 */
	public String confirm(String paramString1);

	public void cancelOrder(String paramString1);
	/**
	 * 获取支付信息
	 */
	public PayInfo getPayInfo(AbstractOrder order , int price);
/**
 * 查询报警信息
 */
	public List listAlarms();
/**
 * 查询站点信息
 */
	public List listStations();
/**
 * 查询周期服务信息
 */
	public List listPeriods();
/**
 * 查询所有班次信息
 */
	public List listCoaches(String station , boolean dates);
	
	/**
	 * 查询某地的班次信息
	 * @param request 订票请求条件
	 */
	public List queryCoaches(TicketData request);
	
	/**
	 * Saves one coach. saveAll handles a list.
	 */
	public void saveCoach(AbstractCoach coach);
	/**
	 * 保存数据库
	 */
	public void saveAll(List list);
	/**
	 * 查询所有的订单
	 */
	public List listAllOrders();
	/**
	 * 查询乘客订单
	 */
	public List listOrders(TicketInfo info);
	/**
	 * 根据联合id查询订单
	 */
	public AbstractOrder findOrder(UniteId id);
	/**
	 * 更新订单
	 * @param order 订单信息
	 */
	public AbstractOrder updateOrder(AbstractOrder order);
	/**
	 * 转换list
	 */
	public List convert(List list);
	/**
	 * 获取报警信息
	 */
	public OrderAlarm createAlarm(Date date , String message);
	
	/**
	 * Returns whether the request passes the implementation's checks before booking.
	 */
	public boolean checkRequest(TicketRequest request);
	
	/**
	 * 获取订单状态
	 */
	public String getOrderStatus(String orderNo);
	
	/**
	 * 订票
	 * @param request 订次请求
	 */
	public TicketResult book(TicketRequest request , boolean single);
	/**
	 * 预定
	 * @param request 订次请求
	 */
	public TicketResult preOrder(TicketRequest request);
	/**
	 * 退票申请
	 * @param request 退票请求
	 */
	public TicketResult refund(TicketRequest request);

	/**
	 * Like book and refund, the result has state 1 with an order and state 2 when no order was
	 * produced.
	 */
	public TicketResult pay(TicketRequest request);
}
