/*
 * Generic query result that carries one typed payload, such as a route's NaviInfo.
 */
package com.dorbevan.ailbs.navi.result;

import com.dorbevan.ailbs.base.QueryResult;

public class RouteResult<T> extends QueryResult {
    T data;

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
