/*
 * Plain data holder for one music row: a Long id plus title, order, group key, duration, owner,
 * category, url, album and a selected flag. Every field is a boxed type, so any of them can be
 * null, and the full constructor assigns its arguments in the same order as the fields. The
 * greenDAO layer and MusicInfoHelper fill and read it through the getters and setters.
 */
package com.dorbevan.commons.db.entity;

public class MusicInfo {

    private Long id;

    private String title;

    /**
     * Read only for logging in MusicInfoHelper.updateOrder, where a null value prints as "null".
     */
    private Integer order;

    private String groupKey;

    private Integer duration;

    /**
     * MusicInfoHelper.updateOrder matches this value against the songName column, and category
     * against the artist column.
     */
    private String owner;

    private String category;

    private String url;

    private String album;

    /**
     * The one field MusicInfoHelper.updateOrder changes: it copies the argument's selected value
     * onto every matching stored row.
     */
    private Boolean selected;

    public MusicInfo() {
    }

    public MusicInfo(Long id, String title, Integer order, String groupKey, Integer duration, String owner, String
            category, String url, String album, Boolean selected) {
        this.id = id;
        this.title = title;
        this.order = order;
        this.groupKey = groupKey;
        this.duration = duration;
        this.owner = owner;
        this.category = category;
        this.url = url;
        this.album = album;
        this.selected = selected;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public void setGroupKey(String groupKey) {
        this.groupKey = groupKey;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }
}
