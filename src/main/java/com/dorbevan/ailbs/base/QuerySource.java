/*
 * Names the map services a query can come from.
 */
package com.dorbevan.ailbs.base;

/**
 * 定义API查询来源
 */
public enum QuerySource {
    AMAP,
    BAIDU {},
}
