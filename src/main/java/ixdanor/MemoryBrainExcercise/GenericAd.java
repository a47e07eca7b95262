/*
 * Base ad wrapper that turns ad callbacks into numbered events: each On handler updates the loaded
 * and visible flags and the fail counter, then SendEvent posts the event id, with this ad's AdID,
 * to the activity's view on the UI thread. Load and the lifecycle hooks do nothing in this class.
 * A failed load retries Load until maxAttemptsOnFail is reached, and a close reloads when
 * reloadAfterOpen is set. Init must run before any callback, because SendEvent uses act.
 */
package ixdanor.MemoryBrainExcercise;

public class GenericAd implements IAndroidGenericAd {

	protected boolean adLoaded;
	protected boolean adIsVisible;
	protected MainActivity act;
	protected int AdID;
	protected int failCount;
	protected int maxAttemptsOnFail;
	protected boolean reloadAfterOpen;
	protected int errorDelayRequest;

	public void Init(MainActivity _act, int id, boolean reload, int maxfails)
	{
		adLoaded=false;
		adIsVisible=false;
		errorDelayRequest=1000;
		act=_act;
		AdID=id;
		reloadAfterOpen=reload;
		maxAttemptsOnFail=maxfails;
		// A negative limit becomes 0, and a limit of 0 or 1 means no retry.
		if (maxAttemptsOnFail<0)
			maxAttemptsOnFail=0;
		failCount=0;
	}

	protected void SendEvent(final int localEventID)
	{
		// Flags change before posting, so IsLoaded and IsVisible already reflect the event on the
		// calling thread; other event ids are only forwarded.
		switch (localEventID)
		{
		case 0://load
			adLoaded=true;
			break;
		case 5://shown
			adIsVisible=true;
			break;
		case 6://hidden
			adIsVisible=false;
			break;
		case 3://close
			adLoaded=false;
			break;
		default:
			break;
		}
		act.runOnUiThread( new Runnable() 
		{  
			@Override
			public void run()
			{
				try
				{
					// Any exception from the view is swallowed, so a missing view drops the event.
					act.mView.OnAdEvent(AdID, localEventID);
					
				}
				catch (Exception e)
				{}
			}
			});
	}

	protected void OnAdIsLoaded()
	{
		failCount=0;
		SendEvent(0);
	}

	protected void OnAdIsOpened()
	{
		SendEvent(2);
	}

	protected void OnAdFailsToLoad()
	{
		adLoaded=false;
		SendEvent(4);
		// With maxfails 3, the first and second failures call Load again and the third stops.
		failCount++;
		if (failCount<maxAttemptsOnFail)
			Load();
	}

	protected void OnRewardReceived()
	{
		SendEvent(1);
	}

	protected void OnAdIsClosed()
	{
		// A close counts as success, so the next failures get the full retry budget.
		failCount=0;
		SendEvent(3);
		if (reloadAfterOpen)
			Load();
	}

	@Override
	public void Load()
	{
		
	}

	@Override
	public boolean IsLoaded()
	{
		return adLoaded;
	}

	@Override
	public void OnResume()
	{

	}

	@Override
	public void OnPause()
	{
		
	}

	@Override
	public void OnStart()
	{
		
	}

	@Override
	public void OnStop()
	{
		
	}

	@Override
	public void OnDestroy()
	{
		
	}

	@Override
	public void SetAlignament(int align)
	{
		
	}

	@Override
	public void SetVisible(boolean visible)
	{
	}

	@Override
	public boolean IsVisible()
	{
		return adIsVisible;
	}
	

}
