/*
 * Answers transaction code 1001 by calling getGamesClientImpl, writing a no-exception header to
 * the reply, then passing the reply and result to r_2.f; every other code returns false.
 */
package app.games.internal;

import android.os.Parcel;

import com.google.android.gms.internal.games.f0_2;
import com.google.android.gms.internal.games.r_2;

public abstract class GamesClientStub extends com.google.android.gms.internal.games.a_2 implements GamesClient{
	public GamesClientStub(){
		super("com.google.android.gms.games.internal.IGamesClient");
	}
	@Override
	protected final boolean b(int code, Parcel data, Parcel reply, int flags) {
		if(code == 1001) {
			f0_2 impl = getGamesClientImpl();
			reply.writeNoException();
			r_2.f(reply, impl);
			return true;
		}
		return false;
	}
}
