package com.norsato.route.spi;

import com.norsato.tern.ext.MetaProvider;

/**
 * 包含乘坐方案的类型注册.
 * 
 * 
 */
public interface PlanTypeRegistry extends MetaProvider {

}
