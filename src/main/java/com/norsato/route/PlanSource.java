package com.norsato.route;

/**
 * 乘坐方案的获取服务.
 * 
 * 
 */
public interface PlanSource {

	/**
	 * 根据指定的出发站点和目标站点查询乘坐方案.
	 * 
	 * @param startRange
	 *            - 用户设定的可选出发范围内的站点.
	 * @param destRange
	 *            - 用户设定的可选目标范围内的站点.
	 * @param start
	 *            - 表示乘车出发站点.
	 * @param dest
	 *            - 表示乘车终点站点.
	 * @return 表示乘坐方案的结果, 如果没有方案则返回null.
	 */
	PlanSet query(String startRange, String destRange, String start, String dest);

}
