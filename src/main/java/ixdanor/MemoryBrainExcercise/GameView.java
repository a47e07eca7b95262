/*
 * An otherwise empty View that hosts the game and forwards ad events unchanged to GameEngine.
 */
package ixdanor.MemoryBrainExcercise;

import android.content.Context;
import android.view.View;

public class GameView extends View
{
	public GameView(Context context)
	{
		super(context);
	}

	public void OnAdEvent(int adID, int eventID)
	{
		GameEngine.OnAdEvent(adID, eventID);
	}
}
