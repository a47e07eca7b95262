/*
 * Wraps the Play in-app billing v3 service. Connect binds the service, and the connection callback
 * checks billing support, reloads owned purchases into purchasedItems and fetches prices for any
 * list stored by ConnectAndQueryInfo. TryToBuy launches the purchase screen under a fixed request
 * code; IsBillingRequestCode recognises that code, and GetBoughtItem validates the returned intent
 * and consumes the purchase. Srv, ConnectionEstablished and ServiceAvailable are written by the
 * callback and read by every service call; Dispose unbinds and clears them.
 */
package ixdanor.MemoryBrainExcercise;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GooglePlayBilling
{

	Activity Act;
	Context Ctx;
	String packageName;
	public String LastPurchaseDetails;
	/**
	 * Holds the last currency code packed by ConvertStringValueToInt, 0 until a price query
	 * reports one.
	 */
	public int currencyName;
	/**
	 * Set by either connection callback; Connect polls it while waiting.
	 */
	boolean connectionAttemptCompleted;

	public class PurchaseInfo
	{
		public int ErrorCode;
		public String Name;
	}

	/**
	 * Maps sku to purchase token, rebuilt by UpdatePurchaseItemList and read by ConsumeItem.
	 */
	Map<String, String> purchasedItems=new HashMap<String, String>();
	/**
	 * Prices in hundredths of the currency unit, or 0 when the reported amount could not be
	 * parsed.
	 */
	Map<String, Integer> itemsPrice=new HashMap<String, Integer>();
	String listOfItemsToQueryPriceFor; // prices of these items are queried once the service is connected

	private int ResponseObjectToIntValue(Object o)
	{
		// Sentinel for a response of another type; it is nonzero, so callers that compare with 0
		// treat it as failure, while a missing code counts as 0 (success).
		int innerCode=123456789;

		if (o==null)
			innerCode=0;
		else
			if (o instanceof Integer)
				innerCode=((Integer)o).intValue();
			else
				if (o instanceof Long)
					innerCode=((Long)o).intValue();

		return innerCode;
	}

	private int IntentResponseToIntValue(Intent i)
	{
		Bundle bundle = i.getExtras();		
		return ResponseObjectToIntValue(bundle.get("RESPONSE_CODE"));

	}

	private int BundleResponseToIntValue(Bundle bundle)
	{
		return ResponseObjectToIntValue(bundle.get("RESPONSE_CODE"));
	}

	private boolean UpdatePurchaseItemList(){
		// Cleared first, so a failure part-way leaves only the entries read before it.
		purchasedItems.clear();

		String continuationToken = null;

		// Each page carries a continuation token; an empty or missing token ends the loop.
		do {
			Bundle iapOwnedItems;
			try {
				iapOwnedItems = Srv.getPurchases(3, packageName,
						"inapp", continuationToken);
				int ResponseCode=BundleResponseToIntValue(iapOwnedItems);
				if (ResponseCode!=0)
					return false;

				if (!iapOwnedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")) 
					return false;
				if (!iapOwnedItems.containsKey("INAPP_PURCHASE_DATA_LIST")) 
					return false;

				ArrayList<String> purchaseDataList = iapOwnedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

				if(purchaseDataList == null){
					return false;
				}

				else{
					int itemCount = purchaseDataList.size();

					for(int i = 0; i < itemCount; i++){
						try
						{
							String purchaseDataJson = purchaseDataList.get(i);
							JSONObject  jo = new JSONObject(purchaseDataJson);

							String sku = jo.optString("productId");
							String purchaseToken = jo.optString("purchaseToken");

							// Entries without sku or token are skipped, and a JSON error skips
							// only that entry.
							if ((sku == null) || (purchaseToken == null) || (sku.length()==0) || (purchaseToken.length()==0))
							{
							}
							else
							{
								purchasedItems.put(sku, purchaseToken);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();					}
					}

				}

				continuationToken = iapOwnedItems.getString("INAPP_CONTINUATION_TOKEN");

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} while (!TextUtils.isEmpty(continuationToken));

		return true;
	}
	public void ConnectAndQueryInfo(boolean waitConnection,String itemsToAsk)
	{
		// Stored for onServiceConnected, which reads and clears it once bound.
		listOfItemsToQueryPriceFor=itemsToAsk;
		Connect(waitConnection);
	}

	public void Connect(boolean waitConnection)
	{
		if ((ConnectionEstablished) && (Srv!=null))
			return; // one is already connected
		int counter;

		// Reset before binding so the wait loop waits for this attempt's callback.
		connectionAttemptCompleted=false;

		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if (Ctx.getPackageManager()==null)
		{
			return; // not supported
		}
		List<ResolveInfo> list = Ctx.getPackageManager().queryIntentServices(
				serviceIntent, 0);
		if (list==null)
		{
			return; // not supported?
		}
		if (!list.isEmpty()) {
			        
			if (Ctx.bindService(serviceIntent, Conn, Context.BIND_AUTO_CREATE)==false)
			{
				Srv=null;
				ConnectionEstablished=false;
				return; // failed to bind service
			}

			    // Waits up to 10 × 500 ms, about five seconds; an interrupted sleep does not
			    // advance the counter.
			    if (waitConnection)
			    {
			        counter=0;
			        while ((!connectionAttemptCompleted) && (counter<10))
			        {
			        	try
			        	{
			        		Thread.sleep(500);
			        		counter++;
			        	}
			        	catch (Exception e)
			        	{
			        		
			        	}
			        }
			    }

		}
	}

	private void OnServiceInitedDebugCallback()
	{
	}

	/**
	 * Only items found by the last purchase refresh can be consumed; any error, including no
	 * service, is ignored.
	 */
	public void ConsumeItem(String itemName)
	{
		if (!purchasedItems.containsKey(itemName))
			return;
		try
		{
			String purchaseID=purchasedItems.get(itemName);
			Srv.consumePurchase(3, Ctx.getPackageName(), purchaseID);
		} 
		catch (Exception e)
		{

		}
	}
	/**
	 * Builds the purchase ID from the package name and the test product id; errors are ignored.
	 */
	public void ConsumeDefaultItem()
	{
		try
		{
			String purchaseID="inapp:"+Ctx.getPackageName()+":android.test.purchased";
			Srv.consumePurchase(3, Ctx.getPackageName(), purchaseID);
		} 
		catch (Exception e)
		{

		}
	}

	/**
	 * Non-null only while bound and billing reported as supported.
	 */
	IInAppBillingService Srv;
	boolean ConnectionEstablished;
	/**
	 * Set when the service connects and cleared only by Dispose; TryToBuy and UpdateItemPrices
	 * refuse to run without it.
	 */
	boolean ServiceAvailable;
	ServiceConnection Conn;

	public GooglePlayBilling(Activity a, String key)
	{
		Act=a;
		Ctx=Act.getApplicationContext();

		packageName=Ctx.getPackageName();
		LastPurchaseDetails="";
		currencyName = 0;
		listOfItemsToQueryPriceFor="";
		ConnectionEstablished=false;
		ServiceAvailable=false;
		Srv=null;
		Conn=new ServiceConnection() 
		{
			// Marks the attempt completed so a waiting Connect stops polling.
			public void onServiceDisconnected(ComponentName name) 
			{
				ConnectionEstablished=false;
				Srv=null;
				connectionAttemptCompleted=true;
			}       

			public void onServiceConnected(ComponentName name, IBinder service) 
			{
				try
				{
					Srv = IInAppBillingService.Stub.asInterface(service);
					int response = Srv.isBillingSupported(3, packageName, "inapp");

					// ConnectionEstablished and ServiceAvailable are still set true below, so
					// callers detect this case through Srv being null.
					if (response != 0)
					{ // HAY ALGUN PROBLEMA

						// reset
						ConnectionEstablished=false;
						Srv=null;
					}
					ServiceAvailable=true;
					ConnectionEstablished=true;
					connectionAttemptCompleted=true;
					OnServiceInitedDebugCallback();
					if (Srv!=null)
						UpdatePurchaseItemList();
					// Taken and cleared so a pending list is queried only once.
					String itemsToAsk=listOfItemsToQueryPriceFor;
					listOfItemsToQueryPriceFor="";
					if (itemsToAsk.length()>0)
					{
						if (Srv!=null)
						{
							UpdateItemPrices(itemsToAsk);
						}
					}

				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Any failure leaves the wrapper unbound from the caller's view, and a waiting
					// Connect stops.
					ConnectionEstablished=false;
					Srv=null;
					connectionAttemptCompleted=true;
				}
			}
		};
	}

	public void Dispose()
	{
		// Unbinds only when both references are present; afterwards every reference is dropped.
		if ((Conn!=null) && (Ctx!=null)) 
		{
			Ctx.unbindService(Conn);
		}
		Ctx=null;
		Conn=null;
		Srv=null;
		Act=null;
		ConnectionEstablished=false;
		ServiceAvailable=false;
	}

	/**
	 * Returns false when unavailable, unconnected or on any error; on success each returned sku's
	 * price is stored and currencyName is updated.
	 */
	private boolean UpdateItemPrices(String itemList)
	{
		if (!ServiceAvailable)
			return false;

		if (!ConnectionEstablished)
			Connect(true);

		if (Srv==null)
			return false;

		if (!ConnectionEstablished)
			return false;
		try
		{
			// Items are comma separated, trimmed and empty pieces dropped, so "a," queries only
			// "a".
			String[] itemsToCheck=itemList.split(",");
			ArrayList<String> skuList = new ArrayList<String> ();
            for (int i=0;i<itemsToCheck.length;i++)
            {
            	String item=itemsToCheck[i].trim();
            	if (item.length()>0)
            		skuList.add(item);
            }
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

            Bundle skuDetails = Srv.getSkuDetails(3, packageName, "inapp", querySkus);

            int response = BundleResponseToIntValue(skuDetails);

            if (response == 0) 
            {
                ArrayList<String> responseList
                    = skuDetails.getStringArrayList("DETAILS_LIST");

                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    String price = object.getString("price_amount_micros");
                    String currency = object.getString("price_currency_code");
                    // A code with no letters packs to 0 and leaves currencyName unchanged;
                    // otherwise the last item's code wins.
                    int currencyFace=ConvertStringValueToInt(currency);
                    if (currencyFace>0)
                    	currencyName=currencyFace;
                    try
                    {
                    	long priceValue=Long.parseLong(price);
                    	// Micros divided by 10000: 1990000 micros gives 199.
                    	priceValue/=10000;
                    	itemsPrice.put(sku, (int)priceValue);
                    }
                    catch (Exception e)
                    {
                    	itemsPrice.put(sku, 0);
                    }
                }
                return true;
            }
            return false;
            
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Returns the cached price, else queries that one sku; -1 when the query fails or the sku is
	 * not returned.
	 */
	public int GetItemPrice(String sku)
	{

		if (itemsPrice.containsKey(sku))
			return itemsPrice.get(sku);
		if (UpdateItemPrices(sku+","))
		{
			if (itemsPrice.containsKey(sku))
				return itemsPrice.get(sku);
			else
				return -1;
		}
		else
			return -1;
		
	}
	public boolean IsServiceAvailable()
	{
		return ServiceAvailable;
	}

	/**
	 * Packs the first three ASCII letters, upper-cased, into the low bytes of an int and skips
	 * other characters: "usd" gives 85<<16 | 83<<8 | 68 = 5591876.
	 */
	private int ConvertStringValueToInt(String code)
	{
		int index;
		int value;
		int ch;
		int counter;
		value=0;
		counter=0;
		for (index=0;index<code.length();index++)
		{
			ch=code.charAt(index);
			if ((ch>=65) && (ch<=90))
			{
				value=value << 8;
				value=value | ch;
				counter++;
				if (counter==3)
					return value;
			}
			if ((ch>=97) && (ch<=122))
			{
				ch-=32;
				value=value << 8;
				value=value | ch;
				counter++;
				if (counter==3)
					return value;
			}
		}
		return value;
	}

	/**
	 * Checks run in a fixed order and the first failure returns its own ErrorCode: 1 not
	 * connected, 2 no intent, 3 cancelled, 4 bad response, 5 no data, 6 no signature, 10 wrong
	 * package, 11 payload mismatch, 7 no product, 12 empty signature, 13 no token, 8 consume
	 * failed, 9 exception. Each failure also appends a Status line to LastPurchaseDetails.
	 */
	public PurchaseInfo GetBoughtItem(int ResultCode, Intent result)
	{
		int innerCode;
		PurchaseInfo R=new PurchaseInfo();
		R.ErrorCode=0;
		R.Name="";
		LastPurchaseDetails="Market:GooglePlay v3\n";
		if (!ConnectionEstablished)
		{
			R.ErrorCode=1; // error
			LastPurchaseDetails=LastPurchaseDetails+"Status:"+String.valueOf(R.ErrorCode)+"\n";
			return R;
		}

		if (result==null)
		{
			R.ErrorCode=2; // error
			LastPurchaseDetails=LastPurchaseDetails+"Status:"+String.valueOf(R.ErrorCode)+"\n";
			return R;
		}

		if (ResultCode!=Activity.RESULT_OK)
		{
			R.ErrorCode=3; // cancelled
			LastPurchaseDetails=LastPurchaseDetails+"Status:Cancelled\n";
			return R;
		}

		// res code already ok and result exists

		innerCode=IntentResponseToIntValue(result);
		// Read only after RESULT_OK, so a cancelled purchase never reaches the bundle.
		if (innerCode!=0)
		{
			R.ErrorCode=4; // error
			LastPurchaseDetails=LastPurchaseDetails+"Status:"+String.valueOf(R.ErrorCode)+"\n";
			return R;
		}

		String inAppDataS=result.getStringExtra("INAPP_PURCHASE_DATA");

		if (inAppDataS==null)
		{
			R.ErrorCode=5; // error
			LastPurchaseDetails=LastPurchaseDetails+"Status:"+String.valueOf(R.ErrorCode)+"\n";
			return R;
		}

		// signature must be present
		String signature=result.getStringExtra("INAPP_DATA_SIGNATURE");

		if (signature==null)
		{
			R.ErrorCode=6; // signature is null
			LastPurchaseDetails=LastPurchaseDetails+"Status:"+String.valueOf(R.ErrorCode)+"\n";
			return R;
		}

		// expected developer payload, built one character at a time from the characters already built
		String pl=""+(char)90;
		pl=pl+(char)(pl.charAt(0) & 0x39 ^ 0x51);
		pl=pl+(char)((pl.charAt(0) ^ 0x2b | 0x2e) - 57);
		pl=pl+(char)(pl.charAt(0) + 32 & 0x35 ^ 0x79);
		pl=pl+(char)(pl.charAt(2) - 14 + 30);
		pl=pl+(char)(pl.charAt(3) - 3 ^ 0xc);
		pl=pl+(char)((pl.charAt(4) - 43 ^ 0x10) - 3 ^ 0x79);
		pl=pl+(char)(pl.charAt(4) + 5 ^ 0x13);
		pl=pl+(char)(((pl.charAt(4) | 0x38) & 0x30) + 18);
		pl=pl+(char)(((pl.charAt(7) | 0x3d) & 0x10) + 66);
		pl=pl+(char)((pl.charAt(6) + 58 ^ 9) - 36);
		pl=pl+(char)((pl.charAt(8) + 56 | 0x22) + 53 - 102);
		pl=pl+(char)((pl.charAt(6) & 1 | 0x28) ^ 0x7a);
		pl=pl+(char)(pl.charAt(5) - 47 ^ 0x43);
		pl=pl+(char)((pl.charAt(4) ^ 0x2b | 0x12) - 42 ^ 0x12);
		pl=pl+(char)((pl.charAt(1) - 24 & 0x33 | 1) + 27);
		pl=pl+(char)(((pl.charAt(2) | 0x35) ^ 0x1d) - 29);
		pl=pl+(char)((pl.charAt(0) & 0xc ^ 0x1c | 0x1b) + 43);
		pl=pl+(char)(pl.charAt(8) + 14 - 10);
		pl=pl+(char)(pl.charAt(16) - 50 + 45);
		pl=pl+(char)(pl.charAt(14) ^ 0x16 ^ 0x36 ^ 0x29);
		pl=pl+(char)((pl.charAt(1) ^ 0x2f) - 57 ^ 0x7f);
		pl=pl+(char)((pl.charAt(16) | 0x2f) ^ 0x39);
		pl=pl+(char)(pl.charAt(8) ^ 0x22 ^ 0x33);
		pl=pl+(char)((pl.charAt(7) | 0x33) - 63 + 8);
		pl=pl+(char)(pl.charAt(1) + 1 ^ 0xb);
		pl=pl+(char)((pl.charAt(18) & 0x17) + 74);
		pl=pl+(char)(((pl.charAt(20) | 0x30) ^ 0x25) - 29 + 11);
		pl=pl+(char)(((pl.charAt(3) ^ 7) + 13 | 0x30) - 44);
		pl=pl+(char)(pl.charAt(11) + 35 - 21);
		pl=pl+(char)((pl.charAt(7) - 47 + 39 & 0x23) + 77);
		pl=pl+(char)((pl.charAt(29) & 0x20 | 0xb | 0x31) + 14);

		// The tag given to TryToBuy reaches the service as the developer payload, so a purchase
		// passes only when that tag equals pl.
		try
		{
			JSONObject  jo = new JSONObject(inAppDataS);
			LastPurchaseDetails=LastPurchaseDetails+"App:"+jo.optString("packageName")+"\n";
			LastPurchaseDetails=LastPurchaseDetails+"OrderId:"+jo.optString("orderId")+"\n";
			LastPurchaseDetails=LastPurchaseDetails+"ProductID:"+jo.optString("productId")+"\n";
			String test=jo.optString("packageName");
			// optString returns "" for a missing key, so a purchase without a package name fails
			// the equals check.
			if ((test==null) || (!packageName.equals(test)))
			{
				R.ErrorCode=10; // error
				LastPurchaseDetails=LastPurchaseDetails+"Status:"+String.valueOf(R.ErrorCode)+"\n";
				return R;
			}
			test=jo.optString("developerPayload");
			if ((test==null) || (!pl.equals(test)))
			{
				R.ErrorCode=11; // error
				LastPurchaseDetails=LastPurchaseDetails+"Status:"+String.valueOf(R.ErrorCode)+"\n";
				return R;
			}
			R.Name =jo.optString("productId");

			if ((R.Name==null) || (R.Name.length()==0))
			{
				R.ErrorCode=7; // error
				LastPurchaseDetails=LastPurchaseDetails+"Status:"+String.valueOf(R.ErrorCode)+"\n";
				return R;
			}
			// the test product needs no signature
			if (!R.Name.equals("android.test.purchased"))
				if ((signature==null) || (signature.length()==0))
				{
					R.ErrorCode=12; // error, we have not signature
					LastPurchaseDetails=LastPurchaseDetails+"Status:"+String.valueOf(R.ErrorCode)+"\n";
					return R;
				}

			String purchaseToken=jo.optString("purchaseToken");
			if ((purchaseToken==null) || (purchaseToken.length()==0))
			{
				R.ErrorCode=13; // error
				LastPurchaseDetails=LastPurchaseDetails+"Status:"+String.valueOf(R.ErrorCode)+"\n";
				return R;
			}
			
				// finally
				int response = Srv.consumePurchase(3, packageName, purchaseToken);
				// The purchase is consumed at once, so the same item can be bought again.
				if (response!=0)
				{
					R.ErrorCode=8; // error
					LastPurchaseDetails=LastPurchaseDetails+"Status:"+String.valueOf(R.ErrorCode)+"\n";
					return R;
				}

			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			R.ErrorCode=9; // error
			LastPurchaseDetails=LastPurchaseDetails+"Status:"+String.valueOf(R.ErrorCode)+"\n";
			return R;
		}
		
		R.ErrorCode=0; // success
		LastPurchaseDetails=LastPurchaseDetails+"Status:Completed\n";
		return R;
	}


	/**
	 * Clears LastPurchaseDetails, connects with waiting if needed, and returns true once the
	 * purchase screen is launched; the outcome comes back to the activity under request code
	 * 13579246.
	 */
	public boolean TryToBuy(String itemName, String tag)
	{
		LastPurchaseDetails="";

		if (!ServiceAvailable)
			return false;

		if (!ConnectionEstablished)
			Connect(true);

		if (Srv==null)
			return false;

		if (!ConnectionEstablished)
			return false;

		try
		{
			Bundle buyIntentBundle = Srv.getBuyIntent(3, packageName,
					itemName, "inapp", tag);

			int response = BundleResponseToIntValue(buyIntentBundle);
			if (response != 0)
				return false;

			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

			Act.startIntentSenderForResult(pendingIntent.getIntentSender(), 
					13579246, 
					new Intent(), 
					0, 
					0, 
					0);

			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	


	public boolean IsBillingRequestCode(int code)
	{
		// Lets the activity route results for the request code used by TryToBuy to GetBoughtItem.
		return code==13579246;
	}


}
