package com.dorbevan.carrobot.ui.navigation.vitualmap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.dorbevan.ailbs.bean.TilePoint;

/*
 * @class   VirtualMapView
 * @descr   电子地图主视图
 */
public class VirtualMapView extends View {

	/**
	 * Tile coordinates are at level 20 resolution; shifting right by 20 - level gives pixels, e.g.
	 * level 18 means 4 tile units per pixel.
	 */
	private int centerX;							// 图幅在地图中心位置的图幅x坐标
	private int centerY;							// 图幅在地图中心位置的图幅y坐标
	private int level;							// 视图比例尺
	private int angle;							// 视图旋转角度

	// 视图尺寸
	private int viewWidth;						// 视图宽
	private int viewHeight;						// 视图高
	/**
	 * View size stays 0 until onSizeChanged runs, so earlier conversions use a zero-sized view.
	 */
	private boolean sizeReady = false;

	private static final int MAX_MAP_LEVEL = 20;						// 最大地图级别 	 
	private static final int MIN_MAP_LEVEL = 0;						// 最小地图级别
	private static final int CENTER_MAX_X = 0x0FFFFFFF;				// 中心点x最大值
	private static final int CENTER_MIN_X = 0x00000000;				// 中心点x最小值
	private static final int CENTER_MAX_Y = 0x0FFFFFE7;				// 中心点y最大值
	private static final int CENTER_MIN_Y = 0x00000014;				// 中心点y最小值
	
	private OverlayBundle overlayBundle;

	public VirtualMapView(Context context) {
		super(context);
		init();
	}
	
	public VirtualMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/*
	 * @fun		init 初始化
	 */
	private void init() {
		centerX = 0;
		centerY = 0;
		level = 0;
		angle = 0;
		overlayBundle = new OverlayBundle();
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = getWidth();
		viewHeight = getHeight();
	}
	
	/*
	 * @fun		setMapCenter 设置视图中心点
	 * @param	destX	目标图幅x坐标
	 * @param	destY	目标图幅y坐标
	 */
	public void setMapCenter(int destX, int destY) {
		// 边界检查
		if (destX < CENTER_MIN_X || destX > CENTER_MAX_X || destY < CENTER_MIN_Y || destY > CENTER_MAX_Y)
			return;
		centerX = destX;
		centerY = destY;
	}
	
	public TilePoint getMapCenter() {
		return new TilePoint(centerX, centerY);
	}
	
	/*
	 * @fun		setMapLevel 设置视图比例尺
	 * @param	destLevel 目标比例尺
	 */
	public void setMapLevel(int destLevel) {
		// Zero and negatives are ignored, so the level can only become 0 through init; values
		// above 20 are clamped.
		if (destLevel <= 0)
			return;
		int curLevel = level;
		if (destLevel > MAX_MAP_LEVEL)
			destLevel = MAX_MAP_LEVEL;
		else if (destLevel < MIN_MAP_LEVEL)
			destLevel = MIN_MAP_LEVEL;
		level = destLevel;
	}
	
	/*
	 * @fun		setMapAngle 设置视图旋转角度
	 * @param	destAngle 目标角度
	 */
	public void setMapAngle(int destAngle) {
		angle = destAngle;
	}

	public int getMapAngle() {
		return angle;
	}
	
	/*
	 * @fun		setCenterByScreen 设置视图中心点，根据当前的图幅、比例尺
	 * @param	posX x屏幕坐标
	 * @param	posY y屏幕坐标
	 */
	public void setCenterByScreen(int posX, int posY) {
		// 求出屏幕坐标转换成图幅坐标的偏移
		int deltaX = posX - (viewWidth >> 1);
		deltaX <<= 20 - level;
		int deltaY = posY - (viewHeight >> 1);
		deltaY <<= 20 - level;
		setMapCenter(deltaX + centerX, deltaY + centerY);
	}

	
	/*
	 * @fun		toScreenPoint 图幅坐标转屏幕坐标
	 * @param	tileX 图幅x坐标
	 * @param	tileY 图幅y坐标
	 * @param	scrPos 输出的屏幕坐标
	 */
	public void toScreenPoint(int tileX, int tileY, Point scrPos) {
		scrPos.x = (viewWidth >> 1) - ((centerX ) >> (20 - level))
		+ (tileX >> (20 - level));
		scrPos.y = (viewHeight >> 1) -(( centerY ) >> (20 - level))
		+ (tileY >> (20 - level));
	}
	
	public OverlayBundle getOverlayBundle() {
		return overlayBundle;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// Rotation pivots on the horizontal centre, 40 px above the bottom edge.
		canvas.rotate(-angle, viewWidth/2, viewHeight - 40);
		overlayBundle.drawAll(canvas, this, 0);
		canvas.restore();	
	}
	
}
