/*
 * Checks the launch path: the splash screen leads to MobileDentist, which shows its logo and a
 * Find Us entry, and which on its own requests a sync from AccountProcessing for account 1.
 */
package com.brineto.dental;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void splashOpensTheMainScreenWhichAsksForASync() {
		Host host = new Host();
		host.open(SplashScreen.class, new Intent(Intent.ACTION_MAIN));

		MobileDentist main = host.find(MobileDentist.class);
		assertNotNull(main);
		assertNotNull(((ImageView) main.findViewById(R.id.logo)).getDrawable());
		Intent sync = host.sent("AccountProcessing");
		assertEquals(1, sync.getIntExtra("accountID", 0));
		assertTrue(Host.texts(main.getWindow().getDecorView()).contains("Find Us"));
	}
}
