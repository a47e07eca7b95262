package ixdanor.MemoryBrainExcercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.PlayStoreBillingService;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingTest
{
	static final String Pkg="ixdanor.MemoryBrainExcercise";
	static final String TestItem="android.test.purchased";

	Application app;
	PlayStoreBillingService store;

	@Before
	public void InstallStore() throws Exception
	{
		// The event list is static, so earlier tests would otherwise leave entries in it.
		GameEngine.Received.clear();
		app=RuntimeEnvironment.getApplication();
		store=new PlayStoreBillingService(app);
		store.AddProduct(TestItem, 990000, "USD");
		store.AddProduct("coins", 1990000, "eur");
	}

	/**
	 * With storeInstalled false, nothing resolves the billing bind intent, so the activity runs
	 * with no service.
	 */
	ActivityController<MainActivity> Start(boolean storeInstalled)
	{
		if (storeInstalled)
		{
			Intent bind=new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
			ResolveInfo info=new ResolveInfo();
			info.serviceInfo=new ServiceInfo();
			info.serviceInfo.packageName="com.android.vending";
			info.serviceInfo.name="BillingService";
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName("com.android.vending", "BillingService"), store);
		}
		ActivityController<MainActivity> c=Robolectric.buildActivity(MainActivity.class).setup();
		// Runs tasks posted to the main looper, such as the connection callback and the price
		// query, so that the assertions see them finished.
		ShadowLooper.idleMainLooper();
		return c;
	}

	/**
	 * Records an owned purchase straight in the store without the app. The screen's result intent
	 * is thrown away.
	 */
	void BuyInStore(String sku) throws Exception
	{
		store.getBuyIntent(3, Pkg, sku, "inapp", "tag");
		store.Pay();
		store.PurchaseScreenResult();
	}

	/**
	 * The request code has to be one IsBillingRequestCode accepts, or onActivityResult skips
	 * billing altogether.
	 */
	void AnswerPurchaseScreen(MainActivity act) throws Exception
	{
		act.onActivityResult(13579246, store.PurchaseScreenResultCode(), store.PurchaseScreenResult());
	}

	@Test
	public void PricesComeFromTheStore()
	{
		GooglePlayBilling billing=Start(true).get().billing;
		assertTrue(billing.IsServiceAvailable());
		// 990000 micros become 99, so prices come back in hundredths of the currency unit (micros
		// / 10000). 1990000 gives 199 the same way.
		assertEquals(99, billing.GetItemPrice(TestItem));
		assertEquals(('U' << 16) | ('S' << 8) | 'D', billing.currencyName);
		assertEquals(199, billing.GetItemPrice("coins"));
		// The catalogue holds "eur" in lower case, so the code is upper-cased before its three
		// letters are packed. currencyName follows the item priced last.
		assertEquals(('E' << 16) | ('U' << 8) | 'R', billing.currencyName);
		assertEquals(-1, billing.GetItemPrice("unknown"));
	}

	@Test
	public void WithoutStoreNothingIsSold()
	{
		GooglePlayBilling billing=Start(false).get().billing;
		assertFalse(billing.IsServiceAvailable());
		assertEquals(-1, billing.GetItemPrice(TestItem));
		assertFalse(billing.TryToBuy(TestItem, "tag"));
	}

	@Test
	public void BuyingChecksTheStoresAnswer() throws Exception
	{
		MainActivity act=Start(true).get();
		// The store answers 4 for a product missing from its catalogue, and TryToBuy reports that
		// as false.
		assertFalse(act.billing.TryToBuy("unknown", "tag"));
		assertTrue(act.billing.TryToBuy(TestItem, "tag"));
		assertTrue(act.billing.IsBillingRequestCode(shadowOf(act).getLastIntentSenderRequest().requestCode));

		// The store was not paid, so the screen answers with response code 1 and a cancelled
		// result.
		AnswerPurchaseScreen(act);
		assertTrue(act.billing.LastPurchaseDetails.contains("Status:Cancelled"));

		act.billing.TryToBuy(TestItem, "tag");
		// Paying between the buy request and the answer makes the screen return purchase data for
		// the pending product.
		store.Pay();
		AnswerPurchaseScreen(act);
		assertTrue(act.billing.LastPurchaseDetails.contains("ProductID:" + TestItem));

		act.onActivityResult(13579246, Activity.RESULT_OK, null);
		act.onActivityResult(1, Activity.RESULT_OK, null);
		// One event comes from setup's ad load and three purchase reports come from the accepted
		// answers. The one with request code 1 adds nothing.
		assertEquals(Arrays.asList("ad 0 event 0", "purchase  error 3", "purchase  error 11", "purchase  error 2"),
				GameEngine.Received);
	}

	@Test
	public void OwnedItemsAreConsumed() throws Exception
	{
		// Bought before the activity exists, so the item is already owned when billing connects.
		BuyInStore(TestItem);
		MainActivity act=Start(true).get();
		act.billing.ConsumeItem(TestItem);
		assertEquals(Collections.emptyList(), store.getPurchases(3, Pkg, "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));

		BuyInStore(TestItem);
		// This purchase happens after the activity started, yet the store's owned list still ends
		// up empty.
		act.billing.ConsumeDefaultItem();
		assertEquals(Collections.emptyList(), store.getPurchases(3, Pkg, "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST"));
	}

	@Test
	public void DestroyUnbindsTheStore()
	{
		ActivityController<MainActivity> c=Start(true);
		// One connection stays bound from onCreate until onDestroy disposes billing.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		c.destroy();
		assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
	}
}
