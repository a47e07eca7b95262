// Stand-in for the native game engine, which is not part of this repository. It keeps, in
// order, what the Java side hands the game.
package ixdanor.MemoryBrainExcercise;

import java.util.ArrayList;
import java.util.List;

public class GameEngine
{
	public static final List<String> Received=new ArrayList<String>();

	public static void OnAdEvent(int adID, int eventID)
	{
		Received.add("ad " + adID + " event " + eventID);
	}

	public static void OnPurchase(String name, int errorCode)
	{
		Received.add("purchase " + name + " error " + errorCode);
	}
}
