/*
 * Abstract serializable base that holds a name, on which the default equality and hashing rest,
 * and that requires each subclass to convert itself to and from JSON.
 */
package com.dorbevan.ailbs.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseInfo implements Serializable{

	private static final long serialVersionUID = -7273878706844002787L;
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

    @Override
    public boolean equals(Object o) {
        boolean flag = this == o;
        // Two objects are equal only when they are the same object or when this name is non-null
        // and equal to the other's name, so two objects with null names are never equal.
        if (!flag && o != null && o instanceof BaseInfo) {
            BaseInfo base = (BaseInfo) o;
            flag = name != null && name.equals(base.getName());
        }

        return flag;
    }

    @Override
    public int hashCode() {
        return name != null && name.length() > 0 ? name.hashCode() : 0;
    }

	public abstract JSONObject toJson() throws JSONException;
	
	public abstract void fromJson(String data) throws JSONException;
	
}
