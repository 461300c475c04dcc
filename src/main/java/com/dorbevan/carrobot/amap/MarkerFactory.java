/*
 * Builds an AMap marker from a MarkerType description: it picks the icon source by the marker's
 * kind and applies its position, anchor and flat setting. Any exception is caught, and the method
 * then returns null.
 */
package com.dorbevan.carrobot.amap;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

public class MarkerFactory
{

	public MarkerFactory()
	{

	}

	public static Marker createMarker(Context context, AMap aMap, MarkerType type)
	{
		return createMarker(context, aMap, type, false);

	}

	public static Marker createMarker(Context context, AMap aMap, MarkerType type, boolean flat)
	{
		Marker marker = null;
		try
		{
			MarkerOptions options = new MarkerOptions();
			if (type.getPosition() != null)
			{
				options.position(type.getPosition());
			}
			options.draggable(false);			
			MarkerType.Type markType = type.getType();
			// Bitmap and ResId need data to be an Integer resource id, and View needs a View.
			// Bitmap decodes the resource into a bitmap here, while ResId leaves loading to the
			// descriptor factory. A data value of the wrong type fails the cast, and the method
			// returns null.
			if(MarkerType.Type.Bitmap == markType)
			{
				options.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(context.getResources(), (Integer) type.data)));
			}else if(MarkerType.Type.ResId == markType)
			{
				options.icon(BitmapDescriptorFactory.fromResource((Integer)type.data));
			}else if(MarkerType.Type.View == markType)
			{
				options.icon(BitmapDescriptorFactory.fromView((View) type.data));
			}
			options.perspective(true);
			options.setFlat(flat);
			options.visible(true);
			options.anchor(type.getAnchorU(), type.getAnchorV());
			marker = aMap.addMarker(options);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return marker;
	}
}
