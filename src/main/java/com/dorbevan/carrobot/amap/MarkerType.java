/*
 * Plain description of a map marker that MarkerFactory reads: the icon kind, untyped icon data, an
 * optional position and the anchor fractions.
 */
package com.dorbevan.carrobot.amap;

import com.amap.api.maps.model.LatLng;

public class MarkerType
{

	public enum Type
	{
		ResId, Bitmap, View
	};

	/**
	 * Holds a resource id (Integer) for ResId and Bitmap, or a View for View; MarkerFactory casts
	 * it accordingly.
	 */
	public Object data;
	Type type;
	LatLng position;
	float anchorU;
	float anchorV;

	public MarkerType(Type type, LatLng position, float anchorU, float anchorV, Object data)
	{
		this.type = type;
		this.position = position;
		this.anchorU = anchorU;
		this.anchorV = anchorV;
		this.data = data;
	}

	public Type getType()
	{
		return type;
	}

	public LatLng getPosition()
	{
		return position;
	}

	public float getAnchorU()
	{
		return anchorU;
	}

	public float getAnchorV()
	{
		return anchorV;
	}
}
