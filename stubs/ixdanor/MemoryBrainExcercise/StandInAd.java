// Stand-in for the ad network, which is not part of this app: it fills at once unless told
// that it has no ads, shows when made visible, and counts a shown ad as watched once hidden.
package ixdanor.MemoryBrainExcercise;

public class StandInAd extends GenericAd
{
	boolean noFill;

	public void SetNoFill(boolean v)
	{
		noFill=v;
	}

	@Override
	public void Load()
	{
		if (noFill)
			OnAdFailsToLoad();
		else
			OnAdIsLoaded();
	}

	@Override
	public void SetVisible(boolean visible)
	{
		if (visible && adLoaded && !adIsVisible)
		{
			OnAdIsOpened();
			SendEvent(5);
		}
		else if (!visible && adIsVisible)
		{
			OnRewardReceived();
			SendEvent(6);
			OnAdIsClosed();
		}
	}
}
