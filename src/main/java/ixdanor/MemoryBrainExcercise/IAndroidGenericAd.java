/*
 * Contract for ad wrappers: loading, visibility queries, placement and activity lifecycle
 * forwarding.
 */
package ixdanor.MemoryBrainExcercise;

public interface IAndroidGenericAd {
	void Load();
	boolean IsVisible();
	boolean IsLoaded();
	void OnResume();
	void OnPause();
	void OnStart();
	void OnStop();
	void OnDestroy();
	void SetAlignament(int a);
	void SetVisible(boolean v);
}
