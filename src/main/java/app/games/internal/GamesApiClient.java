/*
 * Public subclass of GamesClientStub that adds no members; ResultHolder extends it.
 */
package app.games.internal;

public class GamesApiClient extends GamesClientStub {
}
