/*
 * Marshals each games-service method into a binder transaction: the method takes a fresh argument
 * parcel from b(), writes its arguments in declared order, and passes the parcel with a fixed
 * numeric code. Methods without a result hand the parcel to j. Methods with a result hand it to h,
 * read the typed object from the returned parcel through r_2.b and that type's CREATOR, then
 * recycle that parcel. Parcels are read by position, so each code and write order must stay in
 * step with how the service reads that call.
 */
package app.games.internal;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.internal.games.g_2;
import com.google.android.gms.internal.games.r_2;

import content.ContentParcel;
import request.RequestData;

/*
 * Binder proxy that marshals each call into a transaction on the remote games service.
 */
public final class GamesServiceProxy extends g_2 implements GamesService {
    GamesServiceProxy(IBinder binder) {
        // Interface descriptor handed to the g_2 base; it must match the name the remote service
        // declares for its binder interface.
        super(binder, "com.google.android.gms.games.internal.IGamesService");
    }

    @Override
    public final void connectBinder(IBinder token, Bundle options) {
        // Writes the binder token first, then the options Bundle, and sends them under code 5005.
        Parcel params = b();
        params.writeStrongBinder(token);
        r_2.d(params, options);
        j(5005, params);
    }

    @Override
    public final void loadGameDetails(IGamesCallbacks callback, String gameId, RequestData request, ContentParcel contents) {
        Parcel params = b();
        // As in every call here that takes a callback, it is written before any other argument.
        r_2.c(params, callback);
        params.writeString(gameId);
        r_2.d(params, request);
        r_2.d(params, contents);
        j(12007, params);
    }

    @Override
    public final void setPopupState(IGamesCallbacks callback, String popupId, boolean isShown, int position) {
        Parcel params = b();
        r_2.c(params, callback);
        params.writeString(popupId);
        // Booleans are written through r_2.a here and in every other call that sends one.
        r_2.a(params, isShown);
        params.writeInt(position);
        j(15001, params);
    }

    @Override
    public final Intent getAchievementsIntent() {
        // No arguments are sent: the parcel from b() goes out as it is, and the parcel returned by
        // h is read for an Intent.
        Parcel reply = h(9003, b());
        Intent result = r_2.b(reply, Intent.CREATOR);
        // Recycle only after the Intent has been read out, since a recycled parcel must not be
        // read again.
        reply.recycle();
        return result;
    }

    @Override
    public final void disconnect() {
        // Sends code 5006 with an argument parcel that carries no fields.
        j(5006, b());
    }

    @Override
    public final void connectWithToken(IGamesCallbacks callback, String accountName, IBinder token, Bundle options) {
        Parcel params = b();
        r_2.c(params, callback);
        params.writeString(accountName);
        params.writeStrongBinder(token);
        r_2.d(params, options);
        j(5024, params);
    }

    @Override
    public final Intent getLeaderboardsIntent() {
        Parcel reply = h(9005, b());
        Intent result = r_2.b(reply, Intent.CREATOR);
        reply.recycle();
        return result;
    }

    @Override
    public final void registerCallbacks(IGamesCallbacks callback) {
        Parcel params = b();
        r_2.c(params, callback);
        j(5002, params);
    }

    @Override
    public final void joinRoom(IGamesCallbacks callback, String roomId, int mode, IBinder token, Bundle options) {
        Parcel params = b();
        r_2.c(params, callback);
        params.writeString(roomId);
        params.writeInt(mode);
        params.writeStrongBinder(token);
        r_2.d(params, options);
        j(5025, params);
    }

    @Override
    public final Bundle getSignInOptions() {
        Parcel reply = h(5004, b());
        Bundle result = r_2.b(reply, Bundle.CREATOR);
        reply.recycle();
        return result;
    }

    @Override
    public final void setKeepAlive(IGamesCallbacks callback, boolean isKeepAlive) {
        Parcel params = b();
        r_2.c(params, callback);
        r_2.a(params, isKeepAlive);
        j(6001, params);
    }

    @Override
    public final void createRoom(IGamesCallbacks callback, String playerId, int room, IBinder token, Bundle options) {
        Parcel params = b();
        r_2.c(params, callback);
        params.writeString(playerId);
        params.writeInt(room);
        params.writeStrongBinder(token);
        r_2.d(params, options);
        // joinRoom and createRoom write the same argument layout and differ only in their code,
        // 5025 versus 7003.
        j(7003, params);
    }

    @Override
    public final void requestPlayerStats(GamesClient client, long eventId) {
        Parcel params = b();
        // The only call here that writes a GamesClient, not an IGamesCallbacks, through r_2.c.
        r_2.c(params, client);
        params.writeLong(eventId);
        j(15501, params);
    }

    @Override
    public final void submitScore(IGamesCallbacks callback, String scoreId, long scoreValue, String playerId) {
        Parcel params = b();
        r_2.c(params, callback);
        params.writeString(scoreId);
        params.writeLong(scoreValue);
        params.writeString(playerId);
        j(7002, params);
    }

    @Override
    public final DataHolder getCurrentPlayerData() {
        Parcel reply = h(5013, b());
        DataHolder result = r_2.b(reply, DataHolder.CREATOR);
        reply.recycle();
        return result;
    }

    @Override
    public final Intent getAllPlayersIntent(String title, boolean includeSelf, boolean filterByGame, int sortOrder) {
        Parcel params = b();
        params.writeString(title);
        r_2.a(params, includeSelf);
        r_2.a(params, filterByGame);
        params.writeInt(sortOrder);
        // The only result-returning call here that sends arguments: title, two flags and sort
        // order are written before the reply is read.
        Parcel reply = h(12001, params);
        Intent result = r_2.b(reply, Intent.CREATOR);
        reply.recycle();
        return result;
    }

    @Override
    public final void setViewForPopup(long eventId) {
        Parcel params = b();
        // Carries a single long and no callback.
        params.writeLong(eventId);
        j(5001, params);
    }
}
