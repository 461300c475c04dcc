/*
 * Defines the four driving route strategies, with a display label for each and two tables that
 * turn a strategy into an integer code. Every table is keyed by ordinal(), so reordering the
 * constants keeps the lookups consistent. A new constant must get its own entry in each table. The
 * two code tables agree except for AvoidCongestionAndNoExpressways, which is 3 in StrategyCodes
 * and 9 in StrategyCodesAlt.
 */
package com.dorbevan.ailbs.route.base;

import android.util.SparseArray;
import android.util.SparseIntArray;

public enum RouteStrategy {
	AvoidCongestionAndFast,
	DrivingDefault,
	AvoidCongestionAndNoExpressways,//不走高速
	DrivingShortDistance;			//距离优先

	/**
	 * Filled once in the static block below, with one label per constant.
	 */
	private static SparseArray<String> mAMapRouteSearchStrategyDescriptionMap;

	static {
		mAMapRouteSearchStrategyDescriptionMap = new SparseArray<String>();
		
		mAMapRouteSearchStrategyDescriptionMap.put(RouteStrategy.AvoidCongestionAndNoExpressways.ordinal(), "不走高速");
		mAMapRouteSearchStrategyDescriptionMap.put(RouteStrategy.DrivingDefault.ordinal(), "常规");
		mAMapRouteSearchStrategyDescriptionMap.put(RouteStrategy.AvoidCongestionAndFast.ordinal(), "躲避拥堵");
		mAMapRouteSearchStrategyDescriptionMap.put(RouteStrategy.DrivingShortDistance.ordinal(), "最短");
	}

	/**
	 * Three of the four strategies; AvoidCongestionAndNoExpressways is left out of the default
	 * set.
	 */
	public static RouteStrategy[] defaultStrategy = {AvoidCongestionAndFast, DrivingDefault, DrivingShortDistance};

	public static String getRouteSearchStrategyDescrption(RouteStrategy strategy) {
		// Gives null for a constant with no label entry, and a null strategy throws
		// NullPointerException.
		return mAMapRouteSearchStrategyDescriptionMap.get(strategy.ordinal());
	}

	/**
	 * Codes: DrivingDefault 0, DrivingShortDistance 2, AvoidCongestionAndNoExpressways 3,
	 * AvoidCongestionAndFast 4.
	 */
	public static class StrategyCodes {
		private static SparseIntArray toCode = new SparseIntArray();
		private static SparseIntArray fromCode = new SparseIntArray();
		static {
			toCode.put(RouteStrategy.AvoidCongestionAndFast.ordinal(), 4);
			toCode.put(RouteStrategy.DrivingShortDistance.ordinal(), 2);
			toCode.put(RouteStrategy.DrivingDefault.ordinal(), 0);
			toCode.put(RouteStrategy.AvoidCongestionAndNoExpressways.ordinal(), 3);

			fromCode.put(4, RouteStrategy.AvoidCongestionAndFast.ordinal());
			fromCode.put(2, RouteStrategy.DrivingShortDistance.ordinal());
			fromCode.put(0, RouteStrategy.DrivingDefault.ordinal());
			fromCode.put(3, RouteStrategy.AvoidCongestionAndNoExpressways.ordinal());
		}

		public static int getCode(RouteStrategy strategy) {
			// SparseIntArray.get returns 0 for a missing key, which is the same as
			// DrivingDefault's code, so an unmapped strategy cannot be told apart from it.
			return toCode.get(strategy.ordinal());
		}
	}
	
	/**
	 * Same mapping as StrategyCodes, except that AvoidCongestionAndNoExpressways maps to 9.
	 */
	public static class StrategyCodesAlt {
		private static SparseIntArray toCode = new SparseIntArray();
		private static SparseIntArray fromCode = new SparseIntArray();
		static {
			toCode.put(RouteStrategy.AvoidCongestionAndFast.ordinal(), 4);		
			toCode.put(RouteStrategy.DrivingShortDistance.ordinal(), 2);
			toCode.put(RouteStrategy.DrivingDefault.ordinal(), 0);
			toCode.put(RouteStrategy.AvoidCongestionAndNoExpressways.ordinal(), 9);

			fromCode.put(4, RouteStrategy.AvoidCongestionAndFast.ordinal());
			fromCode.put(2, RouteStrategy.DrivingShortDistance.ordinal());
			fromCode.put(0, RouteStrategy.DrivingDefault.ordinal());
			fromCode.put(9, RouteStrategy.AvoidCongestionAndNoExpressways.ordinal());
		}

		public static int getCode(RouteStrategy strategy) {
			return toCode.get(strategy.ordinal());
		}
	}
}
