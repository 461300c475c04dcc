/*
 * Draws a horizontal strip of lane icons from two byte arrays of lane codes. setLaneInfo decodes
 * one background bitmap per lane, plus an optional foreground bitmap, and grows the shared
 * maxIconWidth and bgHeight as it goes. onDraw uses those sizes to fill a rectangle, lay the lanes
 * out left to right with the divider bitmap between neighbours, and stroke an outline around the
 * row. The divider bitmap, loaded at construction, sets the minimum height that onMeasure reports
 * through getMinHeight. recycleBitmaps frees every bitmap and sets the lane count to zero, so
 * later draws show no lanes.
 */
package com.dorbevan.jetcast.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.amap.api.navi.AMapNaviView;
import com.dorbevan.carrobot.R;

/**
 * 车道线View
 */
public class DriveWayView4JC extends View {

	private int arrowWidth = 0;//箭头图片宽度
	private int arrowHeight = 0;//箭头图片高度
	/**
	 * Widest lane background decoded so far; every lane slot in onDraw is this wide, and the value
	 * only ever grows.
	 */
	private int maxIconWidth = 0;//图标最大宽度
	/**
	 * Starts at the divider bitmap's height and is raised to the tallest lane background, which
	 * feeds both the measured height and the vertical centring of the icons.
	 */
	private int bgHeight = 0;//背景的高度
	private int startOffset = 0;//最左边开始箭头与背景的差距
	private int topPadding = 2;//上边箭头距离推荐线的距离
	/**
	 * Set by setLaneInfo to the index of the first icon code 15, and used as the loop bound in
	 * onDraw and recycleBitmaps.
	 */
	private int driveWaySize = 0;//车道数量
	private int extraSpacing = 3;//两个箭头之间的间距额外多加几个像素
	private int iconGap = 2;//里层车道线与外层车道背景间隙
	private int padding = 2;//车道线与整个View间间距
	private Paint linePaint;//车道线画笔
	private Paint fillPaint;//外层车道背景画笔
	private Rect lineRect;//画车道线矩形
	private Rect bgRect;//画车道背景矩形
	private Bitmap leftLineBitmap;//车道背景间的箭头
	
	//车道背景
	private int[] landBackIds = new int[]{
		R.drawable.landback_0 ,
		R.drawable.landback_1,
		R.drawable.landback_2,
		R.drawable.landback_3,
		R.drawable.landback_4,
		R.drawable.landback_5,
		R.drawable.landback_6,
		R.drawable.landback_7,
		R.drawable.landback_8,
		R.drawable.landback_9,
		R.drawable.landback_a,
		R.drawable.landback_b,
		R.drawable.landback_c,
		R.drawable.landback_d,
		R.drawable.landback_e
	};
	
	//车道前景
	private int[] landFrontIds = new int[]{
		R.drawable.landfront_0 , 
		R.drawable.landfront_1 , 
		R.drawable.landback_2, 
		R.drawable.landfront_3 , 
		R.drawable.landback_4 , 
		R.drawable.landfront_5 , 
		R.drawable.landback_6 , 
		R.drawable.landback_7 , 
		R.drawable.landfront_8 , 
		R.drawable.landback_9 , 
		R.drawable.landback_a , 
		R.drawable.landback_b , 
		R.drawable.landback_c , 
		R.drawable.landfront_d , 
		R.drawable.landback_e
	};

	private AMapNaviView naviView = null;
	/**
	 * Indexed by lane, with driveWaySize entries; a slot stays null when no foreground applies or
	 * decoding fails, and onDraw skips null slots.
	 */
	private Bitmap[] frontBitmaps = null;//前景
	private Bitmap[] backBitmaps = null;//背景

	public DriveWayView4JC(Context context) {
		super(context);
		initPaints();
	}

	public DriveWayView4JC(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	public DriveWayView4JC(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}
	
	/**
	 * The divider bitmap's width and height set arrowWidth, arrowHeight and the starting bgHeight,
	 * so a view with no lanes still measures to the divider height plus padding.
	 */
	private void initPaints(){
		
		leftLineBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.navi_arrow_leftline);//左边线
		arrowHeight = leftLineBitmap.getHeight();
		arrowWidth = leftLineBitmap.getWidth();
		bgHeight = arrowHeight;
		
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setColor(0xffe5e5e5);
		// The outline stroke width is tied to padding, the same margin that onDraw and
		// getMinHeight leave around the row.
		linePaint.setStrokeWidth(padding);
		linePaint.setStyle(Paint.Style.STROKE);
		lineRect = new Rect();
		
		bgRect = new Rect();
		fillPaint = new  Paint(); 
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(0xff0666b2);
		fillPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Width always takes the size from the spec, whatever its mode; only height depends on the
	 * mode.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measureWidth(widthMeasureSpec),measureHeight(heightMeasureSpec));
	}

	/**
	 * 测量View的宽度
	 */
	private int measureWidth(int measureSpec) {
		return MeasureSpec.getSize(measureSpec);
		
	}

	/**
	 * 测量View高度
	 */
	private int measureHeight(int measureSpec) {
		int mode = MeasureSpec.getMode(measureSpec);
		int height = MeasureSpec.getSize(measureSpec);

		// For AT_MOST or UNSPECIFIED the content height is used instead; for example, a 30px
		// divider and a tallest background of 40px give 40 + 2*2 = 44.
		if (mode != MeasureSpec.EXACTLY) {
			height = getMinHeight();// min height needed outside
		}
		return height;
	}

	public void setAMapNaviView(AMapNaviView naviView){
		this.naviView = naviView;
	}
	
	/**
	 * Lane count is the position of the first 15 in icons: {1, 0, 15, ...} gives two lanes; if no
	 * 15 is found, driveWaySize keeps its earlier value. Each icon code indexes landBackIds, which
	 * has 15 entries, and infos[i] indexes landFrontIds when that table is used.
	 */
	public void setLaneInfo(byte[] icons, byte[] infos){
		for (int i = 0; i < icons.length; i++) {
			if(icons[i] == 15){
				driveWaySize = i;
				break;
			}
		}
		if(driveWaySize != 0){
			backBitmaps = new Bitmap[driveWaySize];
			frontBitmaps = new Bitmap[driveWaySize];

			for (int i = 0; i < driveWaySize; i++) {
				//背景图片
				backBitmaps[i] = BitmapFactory.decodeResource(getResources(), landBackIds[icons[i]]);
				
				if(backBitmaps[i] != null){
					int iconWidth = backBitmaps[i].getWidth();
					int iconHeight = backBitmaps[i].getHeight();
					if(iconWidth > maxIconWidth){
						maxIconWidth = iconWidth;
					}
					if(iconHeight > bgHeight){
						bgHeight = iconHeight;
					}
				}						
				
				// Icon codes listed in isFrontIconType get a foreground chosen from the icon and
				// info pair; any other code uses landFrontIds[info] unless info is 15, and
				// otherwise has no foreground.
				if(isFrontIconType(icons[i])){
					frontBitmaps[i] = loadFrontBitmap(icons[i], infos[i]);
				}else if(needsFrontIcon(icons[i], infos[i])){					
					frontBitmaps[i] = BitmapFactory.decodeResource(getResources(), landFrontIds[infos[i]]);
				}
			}
		}
	}
	
	/**
	 * Looks only at info, so any info other than 15 asks for a foreground.
	 */
	private boolean needsFrontIcon(byte icon,byte info) {
		return info != 15;
	}

	/**
	 * The nine icon codes whose foreground depends on both the icon and info values, as handled in
	 * loadFrontBitmap.
	 */
	private boolean isFrontIconType(int icon) {
		return icon == 14 || icon == 2 || icon == 4 || icon == 9 ||
			icon == 10 || icon == 11 || icon == 12 || icon == 6 || icon == 7;
	}

	/**
	 * Maps known icon and info pairs to a combined drawable, for example icon 10 with info 8 gives
	 * landfront_a8. Any other pair falls through to the icon's own background drawable, so the
	 * result is null only if decoding fails.
	 */
	private Bitmap loadFrontBitmap(int icon, int info) {
		Bitmap front = null;
		switch (icon) {
		case 10:
			if(info == 0){
				front = BitmapFactory.decodeResource(getResources(), R.drawable.landfront_a0);
			}else if(info == 8){
				front = BitmapFactory.decodeResource(getResources(), R.drawable.landfront_a8);
			}
			break;
		case 9:
			if(info == 0){
				front = BitmapFactory.decodeResource(getResources(), R.drawable.landfront_90);
			}else if(info == 5){
				front = BitmapFactory.decodeResource(getResources(), R.drawable.landfront_95);
			}
			break;
		case 2:
			if(info == 0){
				front = BitmapFactory.decodeResource(getResources(), R.drawable.landfront_20);
			}else if(info == 1){
				front = BitmapFactory.decodeResource(getResources(), R.drawable.landfront_21);
			}
			break;
		case 4:
			if(info == 0){
				front = BitmapFactory.decodeResource(getResources(), R.drawable.landfront_40);
			}else if(info == 3){
				front = BitmapFactory.decodeResource(getResources(), R.drawable.landfront_43);
			}
			break;
		case 6:
			if(info == 1){
				front = BitmapFactory.decodeResource(getResources(), R.drawable.landfront_61);
			}else if(info == 3){
				front = BitmapFactory.decodeResource(getResources(), R.drawable.landfront_63);
			}
			break;
		case 7:
			if(info == 0){
				front = BitmapFactory.decodeResource(getResources(), R.drawable.landfront_70);
			}else if(info == 1){
				front = BitmapFactory.decodeResource(getResources(), R.drawable.landfront_71);
			}else if(info == 3){
				front = BitmapFactory.decodeResource(getResources(), R.drawable.landfront_73);
			}
			break;
		case 11:
			if(info == 5){
				front = BitmapFactory.decodeResource(getResources(), R.drawable.landfront_b5);
			}else if(info == 1){
				front = BitmapFactory.decodeResource(getResources(), R.drawable.landfront_b1);
			}
			break;
		case 12:
			if(info == 8){
				front = BitmapFactory.decodeResource(getResources(), R.drawable.landfront_c8);
			}else if(info == 3){
				front = BitmapFactory.decodeResource(getResources(), R.drawable.landfront_c3);
			}
			break;
		case 14:
			if(info == 1){
				front = BitmapFactory.decodeResource(getResources(), R.drawable.landfront_e1);
			}else if(info == 5){
				front = BitmapFactory.decodeResource(getResources(), R.drawable.landfront_e5);
			}
			break;
		}
		if(front == null){
			front = BitmapFactory.decodeResource(getResources(), landBackIds[icon]);
		}
		
		return  front;
	}

	/**
	 * Expects both bitmap arrays to exist whenever driveWaySize is above zero. Zeroing the count
	 * afterwards stops onDraw from touching the freed slots. The divider is freed as well, and
	 * nothing shown reloads it, so later draws have no dividers.
	 */
	public void recycleBitmaps(){
		for (int i = 0; i < driveWaySize; i++) {
			if(frontBitmaps[i] != null){
				frontBitmaps[i].recycle();
				frontBitmaps[i] = null;
			}
			if(backBitmaps[i] != null){
				backBitmaps[i].recycle();
				backBitmaps[i] = null;
			}
		}
		if(leftLineBitmap != null){
			leftLineBitmap.recycle();
			leftLineBitmap = null;
		}
		driveWaySize = 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		// Row height is the taller of the lane backgrounds and the divider.
		int centerY = bgHeight;
		if(arrowHeight > bgHeight){
			centerY = arrowHeight;
		}
		int startX = 0 + padding; // 整个背景大框开始X
		int startY = 0 + padding; // 整个背景大框开始Y
		
		if (driveWaySize > 0) {
			// Width covers (n-1) dividers, n icon slots and n gaps: with n=3, arrowWidth 10,
			// maxIconWidth 40 and iconGap 2 that is 20+120+6 = 146, spanning x = 2 to 148.
			bgRect.set(startX, startY, startX + (driveWaySize - 1) * arrowWidth + startOffset + driveWaySize * maxIconWidth + driveWaySize * iconGap,
					startY + centerY);
			canvas.drawRect(bgRect, fillPaint);// 车道背景
		}
		
		int lineOffset = 0; // 车道与车道间偏移值
		// Offsets shorter backgrounds by half the height difference so they sit centred, then
		// moves them down by topPadding.
		int iconStartY = topPadding+startY+(centerY-bgHeight)/2;//车道图标开始Y
		for (int i = 0; i < driveWaySize; i++) {

			// Each lane after the first is preceded by a divider placed just right of the previous
			// slot, and lineOffset then accumulates the divider widths so later icons shift right.
			// With the numbers above, lane 1's divider sits at x = 2+0+40+2 = 44, and its icon at
			// 2+10+40+2+2 = 56, which leaves an iconGap after the divider.
			if (i != 0 && leftLineBitmap != null) {
				canvas.drawBitmap(leftLineBitmap, startX + lineOffset+ startOffset + (maxIconWidth*i)+i * iconGap , topPadding+startY, null);				
				lineOffset += arrowWidth;
			}
			
			if(backBitmaps != null && backBitmaps[i] != null){
				//假设背景图片宽度和高度都一样
				canvas.drawBitmap(backBitmaps[i], startX + lineOffset + startOffset + (maxIconWidth * i) + iconGap +i * iconGap, iconStartY, null);
			}
			
			if (frontBitmaps!= null && frontBitmaps[i] != null) {
				// The foreground is drawn at the same origin as the background, so it overlays it.
				canvas.drawBitmap(frontBitmaps[i], startX+ lineOffset + startOffset + (maxIconWidth*i)+ iconGap +i * iconGap, iconStartY, null);	
			}
		}
		
		// Right edge matches the filled rectangle because lineOffset now holds every divider
		// width, but the bottom is getMinHeight, which is padding pixels below the fill's bottom
		// edge.
		lineRect.set(startX, startY, startX + lineOffset + startOffset + driveWaySize*maxIconWidth + driveWaySize * iconGap, getMinHeight());
		canvas.drawRect(lineRect, linePaint);// 层数为2的外侧框
		canvas.restore();
	}

	/**
	 * get min height should be needed measured in fact.
	 */
	private int getMinHeight() {
		// Content height plus padding above and below; both onMeasure and the outline rectangle
		// use it.
		int centerY = bgHeight;
		if(arrowHeight > bgHeight){
			centerY = arrowHeight;
		}
		return centerY + padding * 2;
	}
	
	public int getDriveWaySize(){
		return driveWaySize;
	}
	
	public int getDriveWayBgHeight(){
		return bgHeight;
	}
}
