/*
 * Walks RomUpgradeView through a failed upgrade and then a successful one, against Backend and
 * FirmwareEndpoint. The view is inflated and added to the activity's content view by hand, and
 * startUpgrade begins the version check. Each later step is driven by tapping the dialog's
 * positive button or the start button, and the result is read back from the view's texts.
 * FirmwareEndpoint's damage switch is static state shared across tests, so teardown turns it off
 * again.
 */
package com.dorbevan.carrobot.hud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.carrobot.android.socketconnect.socket.SocketClient;
import com.carrobot.hud.HudStandIn;
import com.dorbevan.carrobot.R;
import com.dorbevan.carrobot.ui.set.RomUpgradeView;
import com.dorbevan.host.Backend;
import com.dorbevan.host.DeviceHost;
import com.dorbevan.host.FirmwareEndpoint;
import com.dorbevan.util.PrefHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The settings' ROM item: the HUD's version against the firmware server, download, MD5, unzip, push to the HUD. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirmwareUpgradeTest {

	private HudStandIn hud;
	private DeviceHost host;

	@After
	public void tearDown() {
		host.close();
		hud.stop();
		Backend.stop();
		FirmwareEndpoint.damageDownloads(false);
	}

	@Test
	public void aDamagedDownloadFailsItsMd5AndTheRetryInstallsTheNewFirmwareOnTheHud() throws Exception {
		hud = new HudStandIn(SocketClient.DEFAULT_PORT, new File("target/hud-firmware-test"));
		Backend.start();
		host = HudSteps.home(hud);
		Activity main = host.foreground();
		host.waitFor(3000);
		// The view is inflated with attachToRoot false and then added explicitly. This gives it
		// the content view's layout params and puts it in the window, where host.tap can find its
		// buttons.
		RomUpgradeView rom = (RomUpgradeView) main.getLayoutInflater().inflate(R.layout.screen_setting_rom_upgrade,
				(ViewGroup) main.findViewById(android.R.id.content), false);
		((ViewGroup) main.findViewById(android.R.id.content)).addView(rom);
		rom.setVisibility(View.VISIBLE);
		rom.startUpgrade(false);
		host.waitFor(3000);
		assertEquals(main.getString(R.string.set_rom_new), text(rom, R.id.set_rom_upgrade_text1));
		// The server offers HUDMINI_V19_0, which is newer than the version the HUD reports, so the
		// check offers an upgrade.
		assertEquals(String.format(main.getString(R.string.set_rom_version), "HUDMINI_V19_0"), text(rom, R.id.set_rom_upgrade_text2));
		// android:button1 is the positive button of the confirmation dialog.
		assertTrue(host.tap("android:button1"));

		FirmwareEndpoint.damageDownloads(true);
		// With damaged downloads the file fails its MD5 check, so the view shows the fail texts
		// and nothing is pushed to the HUD.
		assertTrue(host.tap("set_rom_upgrade_start"));
		host.waitFor(3000);
		assertEquals(main.getString(R.string.set_rom_upgrade_fail), text(rom, R.id.set_rom_upgrade_text1));
		assertEquals(main.getString(R.string.set_rom_upgrade_fail_info), text(rom, R.id.set_rom_upgrade_text2));

		// the retry checks the version again and offers the firmware anew
		FirmwareEndpoint.damageDownloads(false);
		assertTrue(host.tap("set_rom_upgrade_start"));
		host.waitFor(3000);
		// The start button's label goes back to the start text once the new version check offers
		// the firmware again.
		assertEquals(main.getString(R.string.set_rom_start), text(rom, R.id.set_rom_upgrade_start));
		assertTrue(host.tap("android:button1"));
		assertTrue(host.tap("set_rom_upgrade_start"));
		host.waitFor(3000);
		assertEquals(main.getString(R.string.set_rom_hud_updating), text(rom, R.id.set_rom_upgrade_text1));
		// This wait covers the push to the HUD; afterwards the stored mini ROM version reads the
		// new one.
		host.waitFor(8000);
		assertEquals("HUDMINI_V19_0", PrefHelper.getMiniRomVersion(main));
	}

	/**
	 * Returns the text of the TextView with the given id under root. A missing id or a view that
	 * is not a TextView makes the test fail with an exception.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
