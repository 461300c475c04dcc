package com.dorbevan.ailbs.city;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One entry of the "pros" array of assets/adcode/city.dat:
 * {"name": "广东省", "adcode": "440000", "cities": [{"name": "广州市", "adcode": "440100"}, ...]}.
 * A municipality lists itself as its one city.
 */
public class AIProvince {

    private ArrayList<AICity> citiesList = new ArrayList<AICity>();

    public AIProvince() {
    }

    /**
     * Fills the city list from the province's JSON entry (only the cities are kept); a missing
     * "cities" array leaves the list empty.
     */
    public void Parse(JSONObject json) {
        citiesList.clear();
        JSONArray cities = json.optJSONArray("cities");
        if (cities != null) {
            for (int i = 0; i < cities.length(); i++) {
                JSONObject city = cities.optJSONObject(i);
                if (city != null) {
                    citiesList.add(new AICity(city));
                }
            }
        }
    }

    public ArrayList<AICity> getCitiesList() {
        return citiesList;
    }
}
