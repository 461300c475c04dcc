/*
 * Holds key/object pairs together with an action and package name; NodeFragment.openFragment uses
 * the action and package to look up the page class. It can be built empty, filled from an Intent's
 * action, package and extras, or copied from another bundle, and clone uses the copy constructor.
 */
package com.dorbevan.carrobot.stack;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;

import java.util.Set;

import proguard.annotation.KeepName;
import proguard.annotation.KeepPublicClassMemberNames;

/** 
 * NodeFragmentBundle是没有经过框架处理的，简单封装的数据包
 *
 */
@KeepName
@KeepPublicClassMemberNames
public final class NodeFragmentBundle {
	
	/**
	 * Shared instance with an empty map.
	 */
	public static final NodeFragmentBundle EMPTY;
	static {
		EMPTY = new NodeFragmentBundle();
		EMPTY.objects = new ArrayMap<String, Object>();
	}
	
	ArrayMap<String, Object> objects = null;
	private boolean finished = false;
	private boolean animated = true;
	private boolean cacheable = true;
	private ClassLoader classLoader;
	private String action;
	private String packageName;

	public NodeFragmentBundle() {
		this.objects = new ArrayMap<String, Object>();
		this.classLoader = getClass().getClassLoader();
	}
	
	/**
	 * Copies each extra key by key; the values themselves are the same objects held by the
	 * intent's extras.
	 */
	public NodeFragmentBundle(Intent intent) {
		this.action = intent.getAction();
		this.packageName = intent.getPackage();
		this.objects = new ArrayMap<String, Object>();
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			Set<String> keys = bundle.keySet();
			if (keys != null) {
				for (String key : keys) {
					this.objects.put(key, bundle.get(key));
				}
			}
		}
	}
	
	/**
	 * Creates a new map with the same entries, so values are shared and a later put on one bundle
	 * does not show up in the other; a null map stays null.
	 */
	public NodeFragmentBundle(NodeFragmentBundle bundle) {
		if (bundle.objects != null) {
			this.objects = new ArrayMap<String, Object>(bundle.objects);
		} else {
			this.objects = null;
		}
		this.finished = bundle.finished;
		this.animated = bundle.animated;
		this.classLoader = bundle.classLoader;
		this.action = bundle.getAction();
		this.packageName = bundle.getPackageName();
	}
	
	@Override
	public Object clone() {
		return new NodeFragmentBundle(this);
	}

	/**
	 * A put with an existing key replaces its value.
	 */
	public void putObject(String key, Object value) {
		objects.put(key, value);
	}
	
	public Object getObject(String key) {
		return objects.get(key);
	}

	public String getAction() {
		return action;
	}

	public String getPackageName() {
		return packageName;
	}
	
}
