/*
 * Data holder pairing a Long id with a resource id and a name. The resource id is a primitive
 * long, so unlike the id and the name it defaults to 0 and can never be null.
 */
package com.dorbevan.commons.db.entity;

public class WxResId {

    private Long id;

    private long resId;

    private String name;

    public WxResId() {
    }

    public WxResId(Long id, long resId, String name) {
        this.id = id;
        this.resId = resId;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getResId() {
        return resId;
    }

    public void setResId(long resId) {
        this.resId = resId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
