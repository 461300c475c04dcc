package com.dorbevan.ailbs.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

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

	/**
	 * A position gives the city of assets/adcode/city.dat whose code the native lookup finds for it;
	 * a code the list lacks gives none.
	 */
	@Test
	public void pointGivesTheListedCityOfItsAdcode() throws Exception {
		AreaCodeManager.init(RuntimeEnvironment.getApplication());
		AIAreaCode area = AreaCodeManager.get();
		AICity city = null;
		for (int i = 0; i < 100 && city == null; i++) {
			Thread.sleep(50); // the city list and the lookup are made on a thread of their own
			city = area.getCity(22.60, 114.10);
		}
		assertNotNull(city);
		assertEquals(String.valueOf(area.queryAdcode(22.60, 114.10)), city.getAdCode());
		assertEquals("深圳市", area.findCityByAdcode(440300).getCity());
		assertNull(area.findCityByAdcode(1));
	}
}
