/*
 * Declares an IInterface of game-service calls. Most void methods take an IGamesCallbacks first,
 * the type whose incoming transactions GamesCallbacksStub decodes. Others return an Intent, a
 * DataHolder or a Bundle directly, and four void methods take no callbacks at all.
 */
package app.games.internal;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.common.data.DataHolder;
import content.ContentParcel;
import request.RequestData;

public interface GamesService extends IInterface{
	public abstract void createRoom(IGamesCallbacks callbacks, String id, int value, IBinder binder, Bundle extras);
	public abstract void setPopupState(IGamesCallbacks callbacks, String id, boolean flag, int value);
	public abstract void submitScore(IGamesCallbacks callbacks, String id, long value, String tag);
	public abstract void connectWithToken(IGamesCallbacks callbacks, String id, IBinder binder, Bundle extras);
	public abstract void setViewForPopup(long value);
	public abstract void loadGameDetails(IGamesCallbacks callbacks, String id, RequestData request, ContentParcel contents);
	public abstract Intent getLeaderboardsIntent();
	public abstract Intent getAchievementsIntent();
	public abstract Intent getAllPlayersIntent(String id, boolean first, boolean second, int value);
	public abstract void setKeepAlive(IGamesCallbacks callbacks, boolean flag);
	public abstract DataHolder getCurrentPlayerData();
	/**
	 * The only call that takes a GamesClient, the interface GamesClientStub answers on code 1001,
	 * instead of an IGamesCallbacks.
	 */
	public abstract void requestPlayerStats(GamesClient client, long value);
	public abstract void joinRoom(IGamesCallbacks callbacks, String id, int value, IBinder binder, Bundle extras);
	public abstract void connectBinder(IBinder binder, Bundle extras);
	public abstract void disconnect();
	public Bundle getSignInOptions();
	public void registerCallbacks(IGamesCallbacks callbacks);
}
