/*
 * An IInterface whose single method hands back an f0_2 instance.
 */
package app.games.internal;

import android.os.IInterface;

import com.google.android.gms.internal.games.f0_2;

public interface GamesClient extends IInterface {
	public abstract f0_2 getGamesClientImpl();
}
