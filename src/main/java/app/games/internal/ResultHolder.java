/*
 * Keeps the f0_2 given at construction and returns that same instance from the inherited
 * getGamesClientImpl override.
 */
package app.games.internal;

import com.google.android.gms.internal.games.f0_2;

final class ResultHolder extends GamesApiClient {
    private final f0_2 result;

    ResultHolder(f0_2 result) {
        this.result = result;
    }

    @Override
    public final f0_2 getGamesClientImpl() {
        return this.result;
    }
}
