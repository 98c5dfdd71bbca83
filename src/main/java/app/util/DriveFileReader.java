/*
 * Wraps blocking file and Drive operations as Play Services Tasks on one background thread.
 * readFileAsync reads a content URI's display name and its full text as lines.
 * getAppDataFolderAsync lists files in the Drive app-data space with the given client. An
 * IOException thrown inside either call makes the returned Task fail rather than being thrown to
 * the caller.
 */
package app.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.util.Pair;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** Provides functionality to read files from Google Drive. */
public final class DriveFileReader {
  /**
   * With a single thread, queued reads and listings run one at a time, in the order they were
   * submitted.
   */
  private final Executor executor = Executors.newSingleThreadExecutor();
  private final Drive driveClient;

  public DriveFileReader(Drive driveClient) {
    this.driveClient = driveClient;
  }

  /** Read a txt file and returns the filename and contents. */
  private static Pair<String, String> readFileContents(ContentResolver contentResolver, Uri uri)
      throws IOException {
    String fileName;
    try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
      // A null cursor or one with no rows is reported as an IOException, which fails the Task.
      if (cursor == null || !cursor.moveToFirst()) {
        throw new IOException("Empty cursor returned for file.");
      }
      // The name comes from the first row's OpenableColumns.DISPLAY_NAME column.
      fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
    }

    String fileContents;
    try (InputStream is = contentResolver.openInputStream(uri);
         BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
      StringBuilder builder = new StringBuilder();
      String line;
      // readLine strips line terminators, so each line gets a newline back.
      while ((line = reader.readLine()) != null) {
        builder.append(line).append('\n');
      }
      fileContents = builder.toString();
    }
    return Pair.create(fileName, fileContents);
  }

  private FileList getAppDataFolder() throws IOException {
    // Makes a single list request, limited to the appDataFolder space.
    return driveClient.files().list().setSpaces("appDataFolder").execute();
  }

  public Task<Pair<String, String>> readFileAsync(
      ContentResolver contentResolver, Uri uri) {
    return Tasks.call(executor, () -> readFileContents(contentResolver, uri));
  }

  public Task<FileList> getAppDataFolderAsync() {
    return Tasks.call(executor, () -> getAppDataFolder());
  }
}
