/*
 * Status-typed result callback built around an e_2 holder; when a default result is needed it sets
 * the Status produced by i_2.b(0).
 */
package app.games.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.e_2;

final class StatusResultCallback extends GamesClient2.ResultCallbackBase<Status> {
    StatusResultCallback(e_2 holder) {
        super(holder);
    }

    @Override
    public final void deliverDefaultResult() {
        setResult(com.google.android.gms.games.i_2.b(0));
    }
}
