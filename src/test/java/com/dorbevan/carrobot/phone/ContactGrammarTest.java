/*
 * Waits until the phone's three starting contacts have been read, then asks to call 王五, who is not
 * among them. The dialog is expected to stay in DIS with no name shown. After the phone gains 王五
 * and the count reaches four, the same sentences must reach the outgoing-call confirm screen
 * showing the name.
 */
package com.dorbevan.carrobot.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorbevan.carrobot.HomeSteps;
import com.dorbevan.carrobot.model.ContactsData;
import com.dorbevan.carrobot.ui.screen.manager.CallManager;
import com.dorbevan.carrobot.ui.screen.manager.CallManager.ScreenState;
import com.dorbevan.host.DeviceHost;
import com.quavador.standin.HeardSpeech;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The phone's contacts are read into the grammar: a name is recognized by the local phone grammar only once the phone has it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactGrammarTest {

	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
	}

	@Test
	public void aContactSentenceIsAcceptedOnlyOnceTheGrammarHoldsTheName() {
		host = HomeSteps.firstStart();
		// Waiting on the contact count keeps the first attempt from running before the contacts
		// are read.
		assertTrue(HomeSteps.until(host, () -> ContactsData.getInstance().getContacts(null).size() == 3));

		HeardSpeech.say("萝卜");
		HeardSpeech.say("打电话");
		assertTrue("no question for the name", HomeSteps.until(host, () -> host.visibleTexts().contains("请说出联系人的名字")));
		HeardSpeech.say("打电话给王五");
		// A fixed 6 s wait, because the expected outcome is that nothing happens, so there is no
		// condition to wait for.
		host.waitFor(6000);
		assertEquals(ScreenState.DIS, CallManager.getInstance().getCurrentState());
		assertFalse(host.visibleTexts().contains("王五"));

		host.phone.addContact("王五", "13612345678");
		assertTrue(HomeSteps.until(host, () -> ContactsData.getInstance().getContacts(null).size() == 4));
		// A 3 s pause after the count reaches four, before speaking, gives the grammar time to
		// take in the new name.
		host.waitFor(3000);
		HeardSpeech.say("萝卜");
		HeardSpeech.say("打电话");
		assertTrue(HomeSteps.until(host, () -> host.visibleTexts().contains("请说出联系人的名字")));
		HeardSpeech.say("打电话给王五");
		assertTrue("王五 not recognized", HomeSteps.until(host, () -> CallManager.getInstance().getCurrentState() == ScreenState.OUTCALL_CONFIRMING
				&& host.visibleTexts().contains("王五")));
	}
}
