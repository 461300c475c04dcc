package com.dorbevan.ailbs.city;

import org.json.JSONObject;

/**
 * One city of assets/adcode/city.dat: {"name": "广州市", "adcode": "440100"}. The adcode is the
 * six-digit administrative code that the native lookup returns for a point.
 */
public class AICity {

    private String city;
    private String adCode;

    AICity(JSONObject json) {
        this.city = json.optString("name");
        this.adCode = json.optString("adcode");
    }

    public String getCity() {
        return city;
    }

    public String getAdCode() {
        return adCode;
    }
}
