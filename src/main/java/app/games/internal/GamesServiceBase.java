/*
 * Abstract games-service base type extending AbstractBase, adding no members of its own.
 */
package app.games.internal;

import base.AbstractBase;

public abstract class GamesServiceBase extends AbstractBase {
}
