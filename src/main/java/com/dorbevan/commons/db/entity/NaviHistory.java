/*
 * Data holder for one saved navigation destination: a Long id, a destination string and a name.
 * NaviHistoryHelper.saveHistory fills destination from its nameAddress argument and name from its
 * poi argument before inserting.
 */
package com.dorbevan.commons.db.entity;

public class NaviHistory {

    private Long id;

    private String destination;

    private String name;

    public NaviHistory() {
    }

    public NaviHistory(Long id, String destination, String name) {
        this.id = id;
        this.destination = destination;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
