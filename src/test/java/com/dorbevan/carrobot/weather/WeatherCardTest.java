package com.dorbevan.carrobot.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorbevan.carrobot.HomeSteps;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.model.StatusModel;
import com.dorbevan.host.Backend;
import com.dorbevan.host.DeviceHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

/**
 * The home screen asks the weather service for the position's city (Beijing) and today's plate
 * limit; the answers reach StatusModel and the status bar's weather card. Then the card's rules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherCardTest {

	/** Beijing's rule, Monday to Friday (stubs/resources/weather/limits.tsv). */
	private static final String[][] BEIJING = {{"1", "6"}, {"2", "7"}, {"3", "8"}, {"4", "9"}, {"5", "0"}};

	/**
	 * The host is made only by the first test, which is why tearDown checks for null.
	 */
	private DeviceHost host;

	@After
	public void tearDown() {
		if (host != null) {
			host.close();
		}
	}

	@Test
	public void homeScreenShowsBeijingWeatherAndTodaysLimit() throws Exception {
		Backend.start();
		host = HomeSteps.firstStart();
		View card = null;
		// Polls up to 40 × 250 ms = 10 s, finding the card again each turn, until the card both
		// exists and is shown.
		for (int i = 0; i < 40 && (card == null || !card.isShown()); i++) {
			host.waitFor(250);
			card = host.foreground().findViewById(R.id.main_screen_container_view).findViewById(R.id.weather_city_textview);
		}
		Activity main = host.foreground();
		assertTrue("no weather card", card != null && card.isShown());

		// The city comes from the position, here 北京市. The parsed weather code must have a
		// description in WeatherIconLoader.
		WeatherData weather = StatusModel.getInstance().getStatusBean().getWeatherInfo();
		WeatherLimitInfo limit = StatusModel.getInstance().getStatusBean().getLimitInfo();
		assertEquals("北京市", weather.getCity());
		assertNotNull(WeatherIconLoader.getInstance().getDescription(weather.getWeather()));
		List<String> texts = host.visibleTexts();
		assertTrue(texts.toString(), texts.contains("北京市") && texts.contains(weather.getTemperature() + "°"));

		DayOfWeek today = LocalDate.now().getDayOfWeek();
		// DayOfWeek values run from 1 for Monday to 7 for Sunday. On a Wednesday (3) the expected
		// limit is BEIJING[2] = {"3", "8"}, and on Saturday and Sunday no numbers and no limit
		// label are expected.
		if (today.getValue() <= 5) {
			assertEquals(1, limit.getStatus());
			assertEquals(Arrays.asList(BEIJING[today.getValue() - 1]), limit.getLimits());
			assertTrue(texts.contains(main.getString(R.string.car_limit_number)));
		} else {
			assertTrue(limit.getLimits().isEmpty());
			assertFalse(texts.contains(main.getString(R.string.car_limit_number)));
		}
	}

	@Test
	public void parserAndCardRules() {
		WeatherParser parser = WeatherParser.getInstance();
		// Status 4004 for an unknown city and text that is not JSON both parse to null.
		assertNull("an unknown city", parser.parseWeather("{\"status\":\"4004\"}", "火星市"));
		assertNull(parser.parseWeather("not json", "北京市"));
		WeatherData weather = parser.parseWeather(
				"{\"status\":\"2000\",\"data\":[{\"temperature\":\"3\",\"weather\":\"07\",\"nightWeather\":\"07\"}]}", "北京市");
		assertEquals("07", weather.getWeather());

		// Status 2000 with numbers gives limit status 1, and an empty list stands for a day
		// without limits. Status 2012 gives status 2, and 4004 gives null.
		WeatherLimitInfo restricted = parser.parseLimit("{\"status\":\"2000\",\"data\":{\"limit\":[\"2\",\"7\"]}}", "北京市");
		assertEquals(1, restricted.getStatus());
		WeatherLimitInfo weekend = parser.parseLimit("{\"status\":\"2000\",\"data\":{\"limit\":[]}}", "北京市");
		WeatherLimitInfo noRule = parser.parseLimit("{\"status\":\"2012\"}", "上海市");
		assertEquals(2, noRule.getStatus());
		assertNull(parser.parseLimit("{\"status\":\"4004\"}", "火星市"));

		// The card is tested alone in a plain activity. It is inflated without attaching and then
		// added to the FrameLayout by hand.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		WeatherView card = (WeatherView) LayoutInflater.from(activity).inflate(R.layout.view_weather, root, false);
		root.addView(card);
		View limitRow = card.findViewById(R.id.limit_textview);

		card.updateData(weather, restricted);
		card.show(true);
		assertEquals(View.VISIBLE, card.getVisibility());
		assertEquals(View.VISIBLE, limitRow.getVisibility());
		// There is one child per limit number, so the two numbers "2" and "7" give 2. Weather code
		// "07" is expected to read 小雨.
		assertEquals(2, ((ViewGroup) card.findViewById(R.id.limit_number_linearlayout)).getChildCount());
		assertEquals("小雨", ((TextView) card.findViewById(R.id.weather_desc_textview)).getText().toString());

		card.updateData(weather, weekend);
		// The limit row hides both for an empty list and for status 2.
		assertEquals(View.GONE, limitRow.getVisibility());
		card.updateData(weather, noRule);
		assertEquals(View.GONE, limitRow.getVisibility());

		// a failed limit request leaves no limit: the card does not show
		card.updateData(weather, null);
		card.show(true);
		assertEquals(View.GONE, card.getVisibility());
	}
}
