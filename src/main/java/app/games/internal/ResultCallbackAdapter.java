package app.games.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.e_2;

import common.RemoteClient;

/**
 * Notifies the completion listener both when a result arrives and when the call fails.
 */
final class ResultCallbackAdapter implements e_2 {
    private final RemoteClient.CompletionListener listener;

    ResultCallbackAdapter(RemoteClient.CompletionListener listener) {
        this.listener = listener;
    }

    @Override
    public final void a(Object result) {
        Status status = (Status) result;
        this.listener.onComplete();
    }

    @Override
    public final void b(Status status) {
        this.listener.onComplete();
    }
}
