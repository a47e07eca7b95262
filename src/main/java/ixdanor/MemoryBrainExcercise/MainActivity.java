/*
 * Hosts the game view and ties Play billing and the ads to the activity lifecycle. onCreate builds
 * the view, starts a billing connection that queries the product named in InAppItems, and loads
 * every ad. The later callbacks forward to each ad, and onActivityResult passes purchase-screen
 * results through billing to the engine. billing and ads are set only in onCreate, and every other
 * callback relies on that.
 */
package ixdanor.MemoryBrainExcercise;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity
{
	static final String InAppItems="android.test.purchased";

	GameView mView;
	GooglePlayBilling billing;
	IAndroidGenericAd[] ads;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mView=new GameView(this);
		setContentView(mView);

		billing=new GooglePlayBilling(this, "");
		billing.ConnectAndQueryInfo(false, InAppItems);

		StandInAd ad=new StandInAd();
		ad.Init(this, 0, true, 3);
		ads=new IAndroidGenericAd[] { ad };
		for (IAndroidGenericAd a : ads)
			a.Load();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results from other launched activities are ignored, so only purchase-screen answers
		// reach GameEngine.OnPurchase.
		if (billing.IsBillingRequestCode(requestCode))
		{
			GooglePlayBilling.PurchaseInfo info=billing.GetBoughtItem(resultCode, data);
			GameEngine.OnPurchase(info.Name, info.ErrorCode);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		for (IAndroidGenericAd a : ads)
			a.OnStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		for (IAndroidGenericAd a : ads)
			a.OnResume();
	}

	@Override
	protected void onPause()
	{
		// On the way down, ads hear about the change before the superclass does; onStart and
		// onResume call them after it.
		for (IAndroidGenericAd a : ads)
			a.OnPause();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		for (IAndroidGenericAd a : ads)
			a.OnStop();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		for (IAndroidGenericAd a : ads)
			a.OnDestroy();
		// Releases the store connection; GooglePlayBillingTest checks that destroying the activity
		// leaves no bound service.
		billing.Dispose();
		super.onDestroy();
	}
}
