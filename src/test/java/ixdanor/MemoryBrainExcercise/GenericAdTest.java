package ixdanor.MemoryBrainExcercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenericAdTest
{
	MainActivity act;
	IAndroidGenericAd ad;

	@Before
	public void Start()
	{
		// Received is static and outlives each test, so it must be emptied before setup adds the
		// first load event.
		GameEngine.Received.clear();
		act=Robolectric.buildActivity(MainActivity.class).setup().get();
		ad=act.ads[0];
	}

	@Test
	public void StartLoadsTheAd()
	{
		assertEquals(Arrays.asList("ad 0 event 0"), GameEngine.Received);
		assertTrue(ad.IsLoaded());
	}

	@Test
	public void ShowingThenClosingReachesTheGameAndReloads()
	{
		ad.SetVisible(true);
		assertTrue(ad.IsVisible());
		ad.SetVisible(false);
		assertFalse(ad.IsVisible());
		// The expected order follows StandInAd. Opening comes before its own event 5, and the
		// reward callback comes before event 6. Closing comes after, and the list ends with the
		// reload's event.
		assertEquals(Arrays.asList("ad 0 event 0", "ad 0 event 2", "ad 0 event 5",
				"ad 0 event 1", "ad 0 event 6", "ad 0 event 3", "ad 0 event 0"), GameEngine.Received);
		assertTrue(ad.IsLoaded());
	}

	@Test
	public void NoFillRetriesUpToMaxAttempts()
	{
		((StandInAd)ad).SetNoFill(true);
		// Drops the load event from setup so that only the events from this Load call are
		// compared.
		GameEngine.Received.clear();
		ad.Load();
		assertEquals(Arrays.asList("ad 0 event 4", "ad 0 event 4", "ad 0 event 4"), GameEngine.Received);
		assertFalse(ad.IsLoaded());
	}
}
