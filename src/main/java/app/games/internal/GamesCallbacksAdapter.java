/*
 * Gives every callback that GamesCallbacksStub dispatches an empty body, so an instance can be
 * created directly. b still reads each transaction's arguments from the parcel, calls the matching
 * method here and replies with no exception, but the values are dropped. Most methods are final
 * and stay no-ops in any subclass. The others are open, so a subclass overrides just the ones
 * whose data it needs.
 */
package app.games.internal;

import android.os.Bundle;

import capability.CapabilityParcel;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import content.ContentParcel;
import result.ResultParcel;

/**
 * A subclass that overrides a final callback does not compile; to act on one of those
 * transactions, the method itself has to lose its final modifier here.
 */
public class GamesCallbacksAdapter extends GamesCallbacksStub {
	public GamesCallbacksAdapter(){}
	/**
	 * Code 5016 lands here; it has no payload, so an override learns only that the transaction
	 * arrived.
	 */
	@Override public void onComplete(){}
	/**
	 * Overridable; code 12001 delivers a single DataHolder.
	 */
	@Override public void onDetailsLoaded(DataHolder dataHolder){}
	@Override public final void onSignOutResult(String value){}
	@Override public final void onLeftRoom(int statusCode){}
	@Override public final void onBooleanResult(boolean flag){}
	@Override public final void onStringSaved(int statusCode, String value){}
	@Override public final void onPlayersLoaded(DataHolder dataHolder){}
	@Override public final void onStringOnly(String value){}
	/**
	 * Overridable; reached from code 5008 with one DataHolder.
	 */
	@Override public void onDataLoaded(DataHolder dataHolder){}
	@Override public final void onInvitationsLoaded(DataHolder dataHolder){}
	@Override public final void onRoomsUpdated(DataHolder dataHolder){}
	/**
	 * Overridable; 15001 is the only code in its switch group and ends here.
	 */
	@Override public void onAchievementsLoaded(DataHolder dataHolder){}
	@Override public final void onMultiDataWithKeys(DataHolder dataHolder, String[] values){}
	@Override public final void onStringStatus(int statusCode, String value){}
	@Override public final void onBundleReceived(int statusCode, Bundle bundle){}
	@Override public final void onStringStatusAlt(int statusCode, String value){}
	@Override public final void onInvitationIdReceived(String value){}
	@Override public final void onMatchDataLoaded(DataHolder dataHolder){}
	/**
	 * Overridable; code 12012 supplies the int first and the string second.
	 */
	@Override public void onStringResult(int statusCode, String value){}
	@Override public final void onDataWithNames(DataHolder dataHolder, String[] values){}
	@Override public final void onStringReceived(String value){}
	@Override public final void onQuestsLoaded(DataHolder dataHolder){}
	@Override public final void onAchievementIncremented(int statusCode){}
	/**
	 * Code 5005 reads first before second, so first is always the DataHolder that came first in
	 * the parcel.
	 */
	@Override public void onPairLoaded(DataHolder first, DataHolder second){}
	@Override public final void onClaimsLoaded(DataHolder dataHolder){}
	/**
	 * Overridable; reached from code 12011.
	 */
	@Override public void onSettingsLoaded(DataHolder dataHolder){}
	@Override public final void onSessionsLoaded(DataHolder dataHolder){}
	@Override public final void onProfileLoaded(DataHolder dataHolder){}
	@Override public final void onStatsLoaded(DataHolder dataHolder){}
	@Override public final void onAccountNameChanged(String value){}
	@Override public final void onDataWithIds(DataHolder dataHolder, String[] values){}
	@Override public final void onLeaderboardScoresLoaded(DataHolder dataHolder){}
	@Override public final void onWarning(int statusCode){}
	/**
	 * Overridable; code 8001 opens the 8001–8010 group and calls this.
	 */
	@Override public void onPlayerStatsLoaded(DataHolder dataHolder){}
	@Override public final void onDescriptorsLoaded(DataHolder dataHolder){}
	@Override public final void onRequestsSent(DataHolder dataHolder){}
	@Override public final void onInboxLoaded(DataHolder dataHolder){}
	@Override public final void onOwnersLoaded(DataHolder dataHolder){}
	@Override public final void onEventsLoaded(DataHolder dataHolder){}
	@Override public final void onTimeout(int statusCode){}
	/**
	 * From code 19002: statusCode is read as an int, and flag comes from r_2.e after it.
	 */
	@Override public void onBooleanStatus(int statusCode, boolean flag){}
	@Override public final void onAchievementUpdated(DataHolder dataHolder){}
	@Override public final void onConsentLoaded(DataHolder dataHolder){}
	/**
	 * From code 5003, int then string; one of only two open callbacks taking that pair, the other
	 * being onStringResult.
	 */
	@Override public void onIdResult(int status,String _roomId){}
	@Override public final void onTurnsLoaded(DataHolder dataHolder){}
	@Override public final void onContactsLoaded(DataHolder dataHolder){}
	@Override public final void onSignInStatus(int statusCode){}
	@Override public final void onTurnBasedMatchesLoaded(DataHolder dataHolder){}
	@Override public final void onGamesLoaded(DataHolder dataHolder){}
	@Override public final void onStatusCode(int statusCode){}
	@Override public final void onLevelsLoaded(DataHolder dataHolder){}
	@Override public final void onGamerLoaded(DataHolder dataHolder){}
	@Override public final void onLoadedWithIds(DataHolder dataHolder, String[] values){}
	@Override public final void onEventsUpdated(DataHolder dataHolder){}
	@Override public final void onIntIntStringResult(int statusCode, int extra, String value){}
	@Override public final void onIntResult(int statusCode){}
	@Override public final void onMatchStatus(int statusCode){}
	/**
	 * Overridable; code 5004 calls this, and 12005 calls onMatchesLoaded below.
	 */
	@Override public void onFriendsLoaded(DataHolder dataHolder){}
	@Override public void onMatchesLoaded(DataHolder dataHolder){}
	@Override public final void onStringBooleanResult(int statusCode, String value, boolean flag){}
	@Override public final void onConnectionStatus(int statusCode){}
	@Override public final void onTokenLoaded(DataHolder dataHolder){}
	@Override public final void onSimpleStatus(int statusCode){}
	@Override public final void onSnapshotsLoaded(DataHolder dataHolder){}
	@Override public final void onResultCode(int statusCode){}
	@Override public final void onDataHolderLoaded(DataHolder dataHolder){}
	/**
	 * Overridable; reached from code 5006 with one DataHolder.
	 */
	@Override public void onParticipantsLoaded(DataHolder dataHolder){}
	@Override public final void onAvatarLoaded(DataHolder dataHolder){}
	@Override public final void onStatusWithName(Status status, String value){}
	/**
	 * Overridable; reached from code 5002.
	 */
	@Override public void onLeaderboardsLoaded(DataHolder dataHolder){}
	@Override public final void onRecentPlayersLoaded(DataHolder dataHolder){}
	@Override public final void onSnapshotCommitted(DataHolder dataHolder){}
	@Override public final void onScoresLoaded(DataHolder dataHolder){}
	@Override public final void onDataWithKeys(DataHolder dataHolder, String[] values){}
	@Override public final void onGamesDataLoaded(DataHolder dataHolder){}
	@Override public final void onStatusReceived(Status status){}
	@Override public final void onSnapshotMetadataLoaded(DataHolder dataHolder){}
	@Override public final void onGameLoaded(DataHolder dataHolder){}
	/**
	 * Final, so the DataHolder array from code 14001, the only array of holders delivered, never
	 * reaches a subclass.
	 */
	@Override public final void onMultipleDataLoaded(DataHolder[] dataHolders){}
	/**
	 * Overridable; reached from code 5009.
	 */
	@Override public void onNotificationsLoaded(DataHolder dataHolder){}
	@Override public final void onPlayersLoadedByIds(DataHolder dataHolder, String[] values){}
	@Override public final void onBundleResult(int statusCode, Bundle bundle){}
	@Override public final void onInvitesCleared(DataHolder dataHolder){}
	@Override public final void onAchievementsLoadedByIds(DataHolder params) {}
	/**
	 * From code 12017: the three ContentParcels arrive in read order as complete, preload, then
	 * loadMore, after the DataHolder and the string.
	 */
	@Override public void onMultiCallbacksLoaded(DataHolder dataHolder, String incomplete,
			ContentParcel complete, ContentParcel preload,
			ContentParcel loadMore) {}
	@Override public final void onRoomIdCreated(String value){}
	@Override public final void onRoomsLoaded(DataHolder dataHolder){}
	/**
	 * Overridable; reached from code 5007.
	 */
	@Override public void onRequestsLoaded(DataHolder dataHolder){}
	@Override public final void onRoomsInvitationsLoaded(DataHolder dataHolder){}
	@Override public final void onInvitationsReceived(DataHolder dataHolder){}
	@Override public final void onBundleLoaded(int statusCode, Bundle bundle){}
	/**
	 * From code 20020; the only open callback taking an int and a Bundle, since the other four
	 * such callbacks are final.
	 */
	@Override public void onBundleUpdated(int statusCode, Bundle bundle){}
	@Override public final void onBundleStatusAlt(int statusCode, Bundle bundle){}
	@Override public final void onCapabilitiesLoaded(CapabilityParcel capabilities){}
	/**
	 * From code 12004: the DataHolder is read before the ContentParcel.
	 */
	@Override public void onDataWithCallback(DataHolder dataHolder, ContentParcel contents){}
	@Override public final void onIntStatusCode(int statusCode){}
	/**
	 * From code 19001: int status first, then a ResultParcel.
	 */
	@Override public void onResultLoaded(int statusCode, ResultParcel result){}
	/**
	 * From code 20019, an int status; the only callback taking a single int that can be
	 * overridden.
	 */
	@Override public void onStatusChanged(int statusCode){}
}
