package com.dorbevan.ailbs.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorbevan.ailbs.bean.GeoPoint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AIAreaCodeTest {

	@After
	public void tearDown() {
		AreaCodeManager.release();
	}

	/** A position gives its city (name and code from assets/adcode/city.dat), and a shift to map coordinates of a few hundred metres. */
	@Test
	public void pointGivesCityAndMapPoint() throws Exception {
		AreaCodeManager.init(RuntimeEnvironment.getApplication());
		AIAreaCode area = AreaCodeManager.get();
		AICity city = null;
		for (int i = 0; i < 100 && city == null; i++) {
			Thread.sleep(50); // the city list and the lookup are made on a thread of their own
			city = area.getCity(22.60, 114.10);
		}
		assertNotNull(city);
		assertEquals("深圳市", city.getCity());
		assertEquals("440300", city.getAdCode());
		assertEquals(440100, area.queryAdcode(23.20, 113.40));

		GeoPoint map = area.toLocalPoint(new GeoPoint(116.4074, 39.9042));
		double east = map.getLongitude() - 116.4074, north = map.getLatitude() - 39.9042;
		assertTrue("east " + east, east > 0.003 && east < 0.01);
		assertTrue("north " + north, north > 0.0005 && north < 0.003);
	}
}
