/*
 * Checks that a fully set-up MainActivity runs under the app's package name and that the first
 * child of its content root is the mView set in onCreate.
 */
package ixdanor.MemoryBrainExcercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Test
	public void StartShowsTheGameView()
	{
		MainActivity act=Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("ixdanor.MemoryBrainExcercise", act.getPackageName());
		assertSame(act.mView, ((ViewGroup)act.findViewById(android.R.id.content)).getChildAt(0));
	}
}
