/*
 * Callback interface through which the games service hands results back to the client.
 * GamesServiceProxy writes an instance as the first argument of eight of its calls. Results arrive
 * as DataHolder buffers, sometimes with String id arrays or Contents values, or as plain int
 * codes, strings, Bundles, Status values, flags, a FileData or a Payload. The interface alone does
 * not say which callback answers which call, so implementations must be matched against the
 * service side.
 */
package app.games.internal;

import android.os.Bundle;
import android.os.IInterface;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

import content.Contents;
import file.FileData;
import payload.Payload;

/**
 * Extends IInterface, which exposes asBinder, so an implementation can be passed across processes
 * by the proxy.
 */
public interface IGamesCallbacks extends IInterface {
    void onDataLoaded(DataHolder data);

    void onDataReceived(DataHolder data);

    /**
     * Delivers a DataHolder together with a String array; five other callbacks share this exact
     * signature.
     */
    void onDataWithIdsLoaded(DataHolder data, String[] ids);

    /**
     * The only callback that carries a FileData, paired with an int code.
     */
    void onFileDataReceived(int code, FileData fileData);

    void onDataUpdated(DataHolder data);

    /**
     * Pairs an int code with a Bundle; four other callbacks share this signature.
     */
    void onBundleReceived(int code, Bundle bundle);

    void onDataChanged(DataHolder data);

    void onStatusCode(int code);

    void onDataAvailable(DataHolder data);

    void onDataReady(DataHolder data);

    void onCodeReceived(int code);

    void onDataRefreshed(DataHolder data);

    void onDataSynced(DataHolder data);

    /**
     * The only callback delivering two separate DataHolders in one call.
     */
    void onDataPairLoaded(DataHolder first, DataHolder second);

    void onDataFetched(DataHolder data);

    void onStringReceived(String value);

    void onResultCode(int code);

    /**
     * The only callback that receives an array of DataHolders rather than a single one.
     */
    void onDataArrayLoaded(DataHolder[] data);

    void onIdReceived(String id);

    void onDataDelivered(DataHolder data);

    void onDataReturned(DataHolder data);

    void onStatusWithMessage(Status status, String message);

    void onDataWithIdsReceived(DataHolder data, String[] ids);

    void onBundleLoaded(int code, Bundle bundle);

    void onCodeWithString(int code, String value);

    void onDataCommitted(DataHolder data);

    void onDataRemoved(DataHolder data);

    void onNameReceived(String name);

    void onDataWithIdsUpdated(DataHolder data, String[] ids);

    void onTextReceived(String text);

    void onDataDeleted(DataHolder data);

    void onDataAdded(DataHolder data);

    void onDataInserted(DataHolder data);

    void onDataReplaced(DataHolder data);

    void onCodeLoaded(int code);

    /**
     * The only callback carrying a Payload.
     */
    void onPayloadReceived(Payload payload);

    void onDataCleared(DataHolder data);

    void onDataSaved(DataHolder data);

    void onDataRestored(DataHolder data);

    void onBundleUpdated(int code, Bundle bundle);

    void onDataResolved(DataHolder data);

    void onDataWithIdsChanged(DataHolder data, String[] ids);

    void onCodeWithId(int code, String id);

    void onDataMerged(DataHolder data);

    void onDataOpened(DataHolder data);

    void onDataClosed(DataHolder data);

    void onCodeUpdated(int code);

    void onDataWithIdsRemoved(DataHolder data, String[] ids);

    void onBundleChanged(int code, Bundle bundle);

    void onDataAccepted(DataHolder data);

    void onDataDeclined(DataHolder data);

    void onCodeWithName(int code, String name);

    void onValueReceived(String value);

    void onCodeChanged(int code);

    /**
     * The only callback with no parameters.
     */
    void onSignOutComplete();

    void onDataCanceled(DataHolder data);

    void onCodeWithText(int code, String text);

    void onDataExpired(DataHolder data);

    void onFlagChanged(boolean flag);

    void onDataPublished(DataHolder data);

    void onDataSubmitted(DataHolder data);

    void onDataWithIdsAdded(DataHolder data, String[] ids);

    void onDataRequested(DataHolder data);

    void onDataCompleted(DataHolder data);

    void onDataStarted(DataHolder data);

    void onCodeReported(int code);

    void onDataFinished(DataHolder data);

    void onDataJoined(DataHolder data);

    void onCodeSet(int code);

    /**
     * Pairs a DataHolder with a single Contents value.
     */
    void onDataWithContents(DataHolder data, Contents contents);

    void onCodeCleared(int code);

    void onDataLeft(DataHolder data);

    void onDataConnected(DataHolder data);

    void onCodeReturned(int code);

    void onDataDisconnected(DataHolder data);

    void onBundleReturned(int code, Bundle bundle);

    void onDataSent(DataHolder data);

    void onDataQueued(DataHolder data);

    void onDataProcessed(DataHolder data);

    /**
     * Carries a bare Status, unlike onStatusWithMessage, which adds a String.
     */
    void onStatus(Status status);

    void onDataShown(DataHolder data);

    void onCodeWithValue(int code, String value);

    void onCodeWithFlag(int code, boolean flag);

    void onCodeDelivered(int code);

    void onDataHidden(DataHolder data);

    void onDataEnabled(DataHolder data);

    void onDataDisabled(DataHolder data);

    void onCodeWithStringAndFlag(int code, String value, boolean flag);

    /**
     * The only callback carrying two int codes, followed by a String.
     */
    void onTwoCodesWithString(int first, int second, String value);

    void onDataAccessed(DataHolder data);

    void onCodeHandled(int code);

    void onDataModified(DataHolder data);

    /**
     * Longest argument list in the interface: a DataHolder, a String id and three Contents values,
     * in that order.
     */
    void onDataWithThreeContents(DataHolder data, String id, Contents first, Contents second, Contents third);

    void onCodeProcessed(int code);

    void onKeyReceived(String key);

    void onDataVerified(DataHolder data);

    void onDataValidated(DataHolder data);

    void onDataStored(DataHolder data);
}
