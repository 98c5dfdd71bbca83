/*
 * Subclass of c0_2 built from a GamesClient2; its constructor stores no state.
 */
package app.games.internal;

import com.google.android.gms.internal.games.c0_2;

final class ClientStub extends c0_2 {

    ClientStub(GamesClient2 client) {
    }
}
