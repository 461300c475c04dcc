/*
 * Holder for one polyline: tile points, stroke width, colour and style, where PolylineOverlay
 * draws 0 solid and 1 dashed.
 */
package com.dorbevan.carrobot.ui.navigation.vitualmap;

import com.dorbevan.ailbs.bean.TilePoint;

public class PolylineData {
	public PolylineData() {
		style = 0;
	}
	public TilePoint points[];	// 点集
	public int width;			// 线宽度
	public int color;			// 线颜色
	public int style;			// 线样式
}
