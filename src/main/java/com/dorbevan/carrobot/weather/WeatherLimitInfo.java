/*
 * Carries the driving-restriction result for a city: a status set by the parser, an optional
 * message and the list of restricted end numbers. The parser sets status 1 together with the list,
 * or 2 for the other recognised response. Equality covers all four fields, and city and message
 * are compared null-tolerantly.
 */
package com.dorbevan.carrobot.weather;

import android.text.TextUtils;

import java.util.List;

public class WeatherLimitInfo {
    private String city;
    /**
     * Stays 0 when never set; the view shows something only for 1 with a non-empty list.
     */
    private int status;
    private String message;
    private List<String> limits;

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public List<String> getLimits() {
        return limits;
    }

    public void setLimits(List<String> limits) {
        this.limits = limits;
    }

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || !(obj instanceof WeatherLimitInfo)) {
            return false;
        }
        WeatherLimitInfo otherData = (WeatherLimitInfo) obj;
        // Two null limit lists count as equal through the reference check; otherwise List.equals
        // compares the elements in order.
        return status == otherData.getStatus()
                && TextUtils.equals(this.city, otherData.getCity())
                && TextUtils.equals(this.message, otherData.getMessage())
                     && (this.limits == otherData.getLimits()
                     || this.limits != null && this.limits.equals(otherData.getLimits()));
    }

    @Override
    public String toString() {
        return "[city:" + city + " ,status:" + status + " ,endNum:" + limits + "]";
    }

}
