/*
 * Draws one icon at a tile position. The owning VirtualMapView converts the position to screen
 * coordinates, and the icon is rotated by rotation degrees around that point. setIcon centres the
 * drawable's bounds on the origin, so translating to the point puts the icon's centre there.
 */
package com.dorbevan.carrobot.ui.navigation.vitualmap;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.dorbevan.ailbs.bean.TilePoint;

public class MarkerOverlay extends MapOverlay  {
	
	Drawable icon;
	TilePoint location;
	
	/**
	 * In degrees, passed straight to Canvas.rotate, where positive values turn clockwise on
	 * screen.
	 */
	int rotation = 0;

	
	public MarkerOverlay() {
	}
	
	public void setLocation(TilePoint pos) {
		this.location = pos;
	}
	
	public void setRotation(int newAngle) {
		this.rotation = newAngle;
	}
	
	public void setIcon(Drawable d) {
		this.icon = d;
		setupBounds(d);
	}

	@Override
	public void drawOverlay(Canvas canvas, VirtualMapView owner, boolean shadow) {

		// Nothing is drawn until both setLocation and setIcon have supplied values.
		if (location == null)return; 		
		if (icon == null)return;
		
		final Point point = new Point();
		owner.toScreenPoint(location.tileX, location.tileY, point);
		
		// save and restore keep this translate and rotate from affecting overlays drawn later on
		// the same canvas.
		canvas.save();
		
		canvas.translate(point.x, point.y);
		
		canvas.rotate(rotation);

		icon.draw(canvas);
		
		canvas.restore();
	}

}
