/*
 * Every failure goes through fail, which shows a toast and keeps the text in a static field shared
 * by all instances. Saving and listing the save folder may first need a runtime permission. When
 * that happens the call returns at once, and the activity must later pass the granted request code
 * to onPermissionGranted to retry. The picked document likewise comes back through the activity's
 * result callback, which must hand it to handleActivityResult.
 */
package common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import app.util.GameStateStore;

/**
 * Moves the game file, the JSON that the GameStateStore encodes, between the app and storage:
 * export to Downloads, save to and open from the folder saveDir of the external storage (with
 * the storage permission up to Android 10), share through a FileProvider, and open a picked
 * document. What it reads goes back to the GameStateStore.
 */
public final class FileTransferHelper {
    /**
     * handleActivityResult answers only to this code; the two permission codes come back through
     * onPermissionGranted instead.
     */
    private static final int RC_OPEN_DOCUMENT = 9101;
    private static final int RC_SAVE_PERMISSION = 9102;
    private static final int RC_OPEN_PERMISSION = 9103;
    private static String debugInfo;

    private final Activity activity;
    private final GameStateStore store;
    private final boolean overwrite;
    private final String saveDir;
    /**
     * File name and toast label of a save that waits for the storage permission;
     * onPermissionGranted replays them.
     */
    private String[] pendingSave;

    /**
     * Without overwrite, a file that is there already is kept and the new one is numbered.
     */
    public FileTransferHelper(Activity activity, GameStateStore store, boolean overwrite, String saveDir) {
        this.activity = activity;
        this.store = store;
        this.overwrite = overwrite;
        this.saveDir = saveDir;
    }

    /**
     * The last error, or null.
     */
    public static String getDebugInfo() {
        return debugInfo;
    }

    private void fail(Exception e) {
        // toString keeps the exception class for getDebugInfo, while the toast shows only the
        // message.
        debugInfo = e.toString();
        Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
    }

    private boolean hasPermission(String permission, int requestCode) {
        // Above API level 29 no check or request is made. Otherwise a missing grant starts an
        // asynchronous request and returns false, so the caller must treat false as "not yet".
        if (Build.VERSION.SDK_INT > 29
                || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
        return false;
    }

    /**
     * name only labels the toast. Returns the written file, or null after fail has reported the
     * error.
     */
    private File save(File dir, String fileName, String name) {
        dir.mkdirs();
        File file = new File(dir, fileName);
        // The regex matches the last extension, or the empty end when there is none, and $0 puts
        // it back after the number. Each try starts from the original name, so "game.rev" becomes
        // "game (1).rev", then "game (2).rev".
        for (int n = 1; !overwrite && file.exists(); n++) {
            file = new File(dir, fileName.replaceFirst("(\\.[^.]*)?$", " (" + n + ")$0"));
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(store.encodeGame().getBytes(StandardCharsets.UTF_8));
            Toast.makeText(activity, name + ": " + file.getPath(), Toast.LENGTH_LONG).show();
            return file;
        } catch (Exception e) {
            fail(e);
            return null;
        }
    }

    public void exportToDownloads(String fileName) {
        // The file name doubles as the toast label, and no permission is asked for on this path.
        save(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName, fileName);
    }

    public void saveToLocalStorage(String fileName, String name) {
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, RC_SAVE_PERMISSION)) {
            save(Environment.getExternalStoragePublicDirectory(saveDir), fileName, name);
        } else {
            pendingSave = new String[] {fileName, name};
        }
    }

    /**
     * Sends the game file from the cache through the FileProvider of the authority.
     */
    public void shareFile(int color, String fileName, String subject, String authority, int iconId) {
        // The copy goes through save, so the overwrite rule holds in the cache too. The
        // authority's FileProvider paths must cover the cache directory, or getUriForFile throws.
        File file = save(activity.getCacheDir(), fileName, subject);
        if (file != null) {
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType(store.getMimeType())
                    .putExtra(Intent.EXTRA_SUBJECT, subject)
                    .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, authority, file))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(send, subject));
        }
    }

    public void openDocument(String mimeType, boolean allowMultiple) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        // The pick returns to the activity's onActivityResult with RC_OPEN_DOCUMENT, and that must
        // be passed on to handleActivityResult.
        activity.startActivityForResult(intent, RC_OPEN_DOCUMENT);
    }

    /**
     * Lists the files of saveDir to open one.
     */
    public void openExternalStorage(int color) {
        // While the permission is being asked for, nothing is listed; onPermissionGranted calls
        // this again once it is granted.
        if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE, RC_OPEN_PERMISSION)) {
            return;
        }
        // listFiles gives null when the folder is missing or unreadable, and that case is reported
        // the same way as an empty folder.
        File[] files = Environment.getExternalStoragePublicDirectory(saveDir).listFiles();
        if (files == null || files.length == 0) {
            fail(new IOException("no files in " + saveDir));
            return;
        }
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        new AlertDialog.Builder(activity)
                .setItems(names, (dialog, which) -> {
                    try {
                        // The dialog's index which matches files because names was filled in the
                        // same order; load closes the stream opened here.
                        load(new FileInputStream(files[which]));
                    } catch (IOException e) {
                        fail(e);
                    }
                })
                .show();
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8 before GameStateStore parses it,
     * so a file that is not a game shows as an error.
     */
    private void load(InputStream in) {
        // Taking the caller's stream into try-with-resources closes it on every path, including
        // failures.
        try (InputStream stream = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            if (!store.loadGameJson(bytes.toString("UTF-8"))) {
                fail(new IOException("not a game file"));
            }
        } catch (Exception e) {
            fail(e);
        }
    }

    /**
     * Opens a picked document; false for a request that is not this helper's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_OPEN_DOCUMENT) {
            return false;
        }
        // A cancelled picker or a result without a URI is ignored, but the request still counts as
        // handled.
        Uri uri = (data == null) ? null : data.getData();
        if (resultCode == Activity.RESULT_OK && uri != null) {
            try {
                load(activity.getContentResolver().openInputStream(uri));
            } catch (IOException e) {
                fail(e);
            }
        }
        return true;
    }

    public void onPermissionGranted(int requestCode) {
        // A save grant acts only when a save is waiting, and an open grant reopens the listing.
        if (requestCode == RC_SAVE_PERMISSION && pendingSave != null) {
            saveToLocalStorage(pendingSave[0], pendingSave[1]);
        } else if (requestCode == RC_OPEN_PERMISSION) {
            openExternalStorage(0);
        }
    }
}
