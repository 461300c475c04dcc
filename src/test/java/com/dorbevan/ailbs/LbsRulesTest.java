/*
 * Pins rules the location searches depend on: how a RouteRequest steps through its strategies, how
 * a province JSON entry yields its cities, which POI words have type codes, how MapEnv chooses
 * between a keyword search in a city and a nearby search, and how the map source follows the
 * stored preference. Only the last test touches shared state, the application's preferences and
 * MapEnv.
 */
package com.dorbevan.ailbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorbevan.ailbs.base.QueryOption;
import com.dorbevan.ailbs.base.QuerySource;
import com.dorbevan.ailbs.bean.PoiInfo;
import com.dorbevan.ailbs.city.AICity;
import com.dorbevan.ailbs.city.AIProvince;
import com.dorbevan.ailbs.poi.PoiTypeHelper;
import com.dorbevan.ailbs.query2.KeywordQuery;
import com.dorbevan.ailbs.query2.NearbyQuery;
import com.dorbevan.ailbs.route.base.RouteStrategy;
import com.dorbevan.ailbs.route.request.RouteRequest;
import com.dorbevan.carrobot.MapEnv;
import com.dorbevan.util.PrefHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The LBS rules the searches rest on: strategy rounds, the city table, POI options, map source. */
@RunWith(RobolectricTestRunner.class)
public class LbsRulesTest {

    @Test
    public void routeRoundsWalkTheStrategiesInOrder() {
        RouteRequest request = new RouteRequest().setStrategies(new RouteStrategy[]{
                RouteStrategy.AvoidCongestionAndFast, RouteStrategy.DrivingDefault, RouteStrategy.DrivingShortDistance});
        // hasMore is true before the first round.
        assertTrue(request.hasMore());
        // nextStrategy returns the next strategy and makes it current.
        assertSame(RouteStrategy.AvoidCongestionAndFast, request.nextStrategy());
        assertSame(RouteStrategy.AvoidCongestionAndFast, request.getCurrent());
        assertSame(RouteStrategy.DrivingDefault, request.nextStrategy());
        assertTrue(request.hasMore());
        assertSame(RouteStrategy.DrivingShortDistance, request.nextStrategy());
        // The last round leaves nothing to search, and the converter still sees its strategy.
        assertFalse(request.hasMore());
        assertSame(RouteStrategy.DrivingShortDistance, request.getCurrent());
        // Past the last round nextStrategy gives null.
        assertNull(request.nextStrategy());
    }

    @Test
    public void provinceEntryGivesItsCities() throws Exception {
        AIProvince province = new AIProvince();
        // Parse reads the province's name, adcode and cities array.
        province.Parse(new JSONObject("{\"name\":\"广东省\",\"adcode\":\"440000\",\"cities\":["
                + "{\"name\":\"广州市\",\"adcode\":\"440100\"},{\"name\":\"深圳市\",\"adcode\":\"440300\"}]}"));
        assertEquals(2, province.getCitiesList().size());
        AICity shenzhen = province.getCitiesList().get(1);
        assertEquals("深圳市", shenzhen.getCity());
        // The adcode comes back as a string.
        assertEquals(440300, Integer.parseInt(shenzhen.getAdCode()));

        // Parsing again without a cities array leaves the list empty, so earlier cities are not
        // kept.
        province.Parse(new JSONObject("{\"name\":\"北京市\",\"adcode\":\"110000\"}"));
        assertTrue(province.getCitiesList().isEmpty());
    }

    @Test
    public void categoryWordsHaveTypeCodesPlaceNamesNone() {
        // Category words map to six-digit codes; "atm" is looked up in lower case as written.
        assertEquals("010100", PoiTypeHelper.getTypeCode("加油站"));
        assertEquals("150900", PoiTypeHelper.getTypeCode("停车场"));
        assertEquals("160300", PoiTypeHelper.getTypeCode("atm"));
        // A place name and null both give no code.
        assertNull(PoiTypeHelper.getTypeCode("天安门"));
        assertNull(PoiTypeHelper.getTypeCode(null));
    }

    @Test
    public void spokenPoiRequestsChooseCitySearchOrNearbySearch() {
        PoiInfo here = new PoiInfo(39.9, 116.4, "here");
        here.setCityName("北京市");

        // A keyword with no distance word and no category gives a keyword search limited to the
        // current city.
        QueryOption named = MapEnv.buildPoiQueryOption(here, "天安门", null, "");
        assertTrue(named instanceof KeywordQuery);
        assertEquals("天安门", ((KeywordQuery) named).getKeyword());
        assertEquals("北京市", ((KeywordQuery) named).getCity());

        // The word 附近 with a keyword gives a nearby search around the very point object of here.
        QueryOption near = MapEnv.buildPoiQueryOption(here, "肯德基", "附近", "");
        assertTrue(near instanceof NearbyQuery);
        assertEquals("肯德基", ((NearbyQuery) near).getKeyword());
        assertSame(here.getPoint(), ((NearbyQuery) near).getLocation());

        // A category with an empty keyword also gives a nearby search, with the category as its
        // keyword.
        QueryOption category = MapEnv.buildPoiQueryOption(here, "", null, "加油站");
        assertTrue(category instanceof NearbyQuery);
        assertEquals("加油站", ((NearbyQuery) category).getKeyword());

        // With a null keyword, buildNearbySearchOption uses the category.
        assertEquals("停车场", MapEnv.buildNearbySearchOption(here, null, null, "停车场").getKeyword());
    }

    @Test
    public void mapSourceFollowsThePreferenceAndSearchStaysOnAMap() {
        Context context = RuntimeEnvironment.getApplication();
        PrefHelper.setMapSource(context, "baidu_map");
        // init reads the stored preference.
        MapEnv.init(context);
        assertSame(MapEnv.MapSource.Baidu, MapEnv.getMapSource(context));
        // Search uses QuerySource.AMAP even while the map source is a different one.
        assertSame(QuerySource.AMAP, MapEnv.getSearchSource(context));

        MapEnv.setMapSource(context, MapEnv.MapSource.AutoNavi);
        // setMapSource writes its choice back to the preference as a string.
        assertEquals("autonavi_map", PrefHelper.getMapSource(context));

        PrefHelper.setMapSource(context, "unknown");
        MapEnv.init(context);
        // An unrecognised stored value still yields a map source, here the same one setMapSource
        // stored above.
        assertSame(MapEnv.MapSource.AutoNavi, MapEnv.getMapSource(context));
    }
}
