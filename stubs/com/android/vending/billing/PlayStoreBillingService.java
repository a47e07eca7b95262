// Stand-in for the Play Store's billing service, which is not part of this app. It keeps a
// catalogue that its caller fills, and it never takes payment: the purchase screen answers
// unpaid unless a test's own call to Pay() says otherwise.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlayStoreBillingService extends IInAppBillingService.Stub
{
	Context Ctx;
	Map<String, String> catalogue=new LinkedHashMap<String, String>(); // sku -> details JSON
	Map<String, JSONObject> owned=new LinkedHashMap<String, JSONObject>(); // purchase token -> purchase data
	String pendingPackage;
	String pendingSku;
	String pendingPayload;
	boolean paid;
	int orders;

	public PlayStoreBillingService(Context ctx)
	{
		Ctx=ctx;
	}

	public void AddProduct(String sku, long priceMicros, String currencyCode) throws Exception
	{
		JSONObject jo=new JSONObject();
		jo.put("productId", sku);
		jo.put("price_amount_micros", String.valueOf(priceMicros));
		jo.put("price_currency_code", currencyCode);
		catalogue.put(sku, jo.toString());
	}

	public void Pay()
	{
		paid=true;
	}

	public int PurchaseScreenResultCode()
	{
		return paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
	}

	public Intent PurchaseScreenResult() throws Exception
	{
		Intent data=new Intent();
		if (!paid)
		{
			data.putExtra("RESPONSE_CODE", 1); // user cancelled
			return data;
		}
		paid=false;
		JSONObject jo=new JSONObject();
		jo.put("packageName", pendingPackage);
		jo.put("orderId", "order." + (++orders));
		jo.put("productId", pendingSku);
		jo.put("purchaseToken", "inapp:" + pendingPackage + ":" + pendingSku);
		jo.put("developerPayload", pendingPayload);
		owned.put(jo.getString("purchaseToken"), jo);
		data.putExtra("RESPONSE_CODE", 0);
		data.putExtra("INAPP_PURCHASE_DATA", jo.toString());
		data.putExtra("INAPP_DATA_SIGNATURE", "");
		return data;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return "inapp".equals(type) ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details=new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
		{
			if (catalogue.containsKey(sku))
				details.add(catalogue.get(sku));
		}
		Bundle result=new Bundle();
		result.putInt("RESPONSE_CODE", 0);
		result.putStringArrayList("DETAILS_LIST", details);
		return result;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		// The real service answers 7 (item already owned) while the product is still unconsumed.
		// This stub never checks owned and issues a new buy intent.
		Bundle result=new Bundle();
		if (!catalogue.containsKey(sku))
		{
			result.putInt("RESPONSE_CODE", 4); // item unavailable
			return result;
		}
		pendingPackage=packageName;
		pendingSku=sku;
		pendingPayload=developerPayload;
		Intent screen=new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
		result.putInt("RESPONSE_CODE", 0);
		result.putParcelable("BUY_INTENT", PendingIntent.getActivity(Ctx, 0, screen, PendingIntent.FLAG_IMMUTABLE));
		return result;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		// packageName, type and continuationToken are ignored here, every owned purchase is
		// listed, and no signature list is returned. The real service filters by package and type
		// and includes signatures.
		ArrayList<String> items=new ArrayList<String>();
		ArrayList<String> data=new ArrayList<String>();
		for (JSONObject purchase : owned.values())
		{
			items.add(purchase.optString("productId"));
			data.add(purchase.toString());
		}
		Bundle result=new Bundle();
		result.putInt("RESPONSE_CODE", 0);
		result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return result;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return owned.remove(purchaseToken)!=null ? 0 : 8; // 8: item not owned
	}
}
