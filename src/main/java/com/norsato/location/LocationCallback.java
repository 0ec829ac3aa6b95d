package com.norsato.location;

/**
 * 坐标位置通知接口
 */
public interface LocationCallback {

    /**
     * 位置回调
     * @param fix -
     */
    void onLocation(LocationFix fix);

}
