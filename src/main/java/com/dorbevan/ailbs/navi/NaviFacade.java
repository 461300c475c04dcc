/*
 * Single shared entry point that routes navigation calls, keyed by query source, to one lazily
 * created AMapNavigator. Only the AMAP source is accepted; any other throws
 * IllegalArgumentException. Listeners are handed on wrapped in a WeakReference.
 */
package com.dorbevan.ailbs.navi;

import com.dorbevan.ailbs.base.Cancelable;
import com.dorbevan.ailbs.base.QuerySource;
import com.dorbevan.ailbs.navi.amap2.AMapNavigator;
import com.dorbevan.ailbs.navi.base.NaviEventDispatcher;
import com.dorbevan.ailbs.navi.listener.NaviListener;
import com.dorbevan.ailbs.navi.request.RoutePlanRequest;

import java.lang.ref.WeakReference;

public class NaviFacade {
	
	/**
	 * Volatile so the double-checked locking in getInstance never sees a half-built instance.
	 */
	private static volatile NaviFacade instance;
	
	private AMapNavigator naviImpl;
	
	NaviFacade() {
		
	}
	
	public static NaviFacade getInstance() {
		if(instance == null) {
			synchronized(NaviFacade.class) {
				if(instance == null) 
					instance = new NaviFacade();
			}
		}
		return instance;
	}
	
	
	public void addListener(QuerySource src, NaviListener listener) {
		WeakReference<NaviListener> weakRefListener = new WeakReference<NaviListener>(listener);
		resolveNavi(src).addListener(weakRefListener);
	}
	
	
	public void removeListener(QuerySource src, NaviListener listener) {
		WeakReference<NaviListener> weakRefListener = new WeakReference<NaviListener>(listener);
		resolveNavi(src).removeListener(weakRefListener);
	}
	
	
	/**
	 * Returns whatever createRouter returns, which for AMapNavigator is the navigator itself, so
	 * cancel on the result cancels its pending planning.
	 */
	public Cancelable planRoute(QuerySource src, RoutePlanRequest naviOption) {
		return resolveNavi(src).createRouter(naviOption);
	}
	
	public void stopNavi(QuerySource src) {
		resolveNavi(src).release();
	}


	private NaviEventDispatcher resolveNavi(QuerySource src) {
		if(src != QuerySource.AMAP) {
			throw new IllegalArgumentException("query source error");
		}
		// Created on first use and then reused for every later call, so all listeners and plans
		// share one navigator.
		if(naviImpl == null) {
			naviImpl = new AMapNavigator();
		}
		return naviImpl;
	}

}
