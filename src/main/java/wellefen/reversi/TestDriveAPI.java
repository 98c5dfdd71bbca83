/*
 * Signs in with Google on creation and requests the Drive app-data scope. After a successful
 * sign-in it builds a Drive client and wraps it in DriveFileReader. It then lists the app-data
 * folder's files in a toast and opens the system document picker. A picked file is read through
 * DriveFileReader and its name is shown in a toast. Both activity results arrive in
 * onActivityResult, told apart by request code, and failures in each asynchronous step are only
 * logged.
 */
package wellefen.reversi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.Collections;

import app.util.DeviceUtil;
import app.util.DriveFileReader;

public final class TestDriveAPI extends AppCompatActivity
{
    /**
     * The two request codes separate the sign-in result from the picker result in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_SIGN_IN = 1;
    private static final int REQUEST_CODE_OPEN_DOCUMENT = 2;

    /**
     * Stays null until onSignedIn runs, so listFiles and openFile do nothing before a successful
     * sign-in.
     */
    private DriveFileReader driveService;
    private TextView textView;

    private void handleSignInResult (Intent result)
    {
        // Extracts the account as an asynchronous Task, and the listeners run when it completes,
        // either continuing the flow or logging.
        GoogleSignIn.getSignedInAccountFromIntent (result)
            .addOnSuccessListener (this::onSignedIn)
            .addOnFailureListener (TestDriveAPI::logSignInError);
    }

    private void onSignedIn (GoogleSignInAccount signedInAccount)
    {
        Log.d ("TestDriveAPI", "Signed in as " + signedInAccount.getEmail());

        // The scope matches the one requested at sign-in. The account must be set on the
        // credential before the Drive client uses it.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2 (this, Collections.singleton ("https://www.googleapis.com/auth/drive.appdata"));
        credential.setSelectedAccount (signedInAccount.getAccount());

        // Get a Drive java client.
        Drive googleDriveService = new Drive.Builder
                (AndroidHttp.newCompatibleTransport(), GsonFactory.getDefaultInstance(), credential)
                .setApplicationName ("wellefen.reversi").build();

        // The DriveFileReader wraps the Drive client.
        this.driveService = new DriveFileReader (googleDriveService);
        // The listing runs asynchronously, and the picker starts right away without waiting for
        // it.
        this.listFiles();

        // Then let the user pick a file to open.
        Intent pickIntent = new Intent (Intent.ACTION_OPEN_DOCUMENT)
                .addCategory (Intent.CATEGORY_OPENABLE)
                .setType ("*/*");
        this.startActivityForResult (pickIntent, REQUEST_CODE_OPEN_DOCUMENT);
    }

    private static void logSignInError (Exception exception)
    {
        Log.e ("TestDriveAPI", "Unable to sign in.", exception);
    }

    private void showOpenedFile (Pair<String,String> result)
    {
        // Only the name is shown. The pair holds the name first and the contents second.
        String fileName = result.first,
               fileContents = result.second;

        Toast.makeText (this.getBaseContext(), fileName, Toast.LENGTH_LONG).show();
    }

    private static void logOpenError (Exception exception)
    {
        Log.e ("TestDriveAPI", "Unable to open file from picker.", exception);
    }

    private void showFileList (FileList listInfo)
    {
        StringBuilder fileNames = new StringBuilder();

        // Each file name goes on its own line in one long toast.
        for (File file : listInfo.getFiles())
            fileNames.append (file.getName()).append ("\n");

        Toast.makeText (this.getBaseContext(), "File List: " + fileNames.toString(), Toast.LENGTH_LONG).show();
    }

    private static void logQueryError (Exception exception)
    {
        Log.e ("TestDriveAPI", "Unable to query files.", exception);
    }

    private void openFile (Uri fileUri)
    {
        // Quietly skips the read if sign-in has not completed.
        if (this.driveService != null)
        {
            Log.d ("TestDriveAPI", "Opening " + fileUri.getPath());

            this.driveService.readFileAsync (getContentResolver(), fileUri)
                    .addOnSuccessListener (this::showOpenedFile)
                    .addOnFailureListener (TestDriveAPI::logOpenError);
        }
    }

    private void listFiles()
    {
        if (this.driveService != null)
        {
            Log.d ("TestDriveAPI", "Querying for files.");

            // The Task yields a FileList for the app-data folder, which showFileList displays.
            this.driveService.getAppDataFolderAsync()
                    .addOnSuccessListener (this::showFileList)
                    .addOnFailureListener (TestDriveAPI::logQueryError);
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent resultData)
    {
        // Unknown request codes match no case, and every result, handled or not, is passed on to
        // super afterwards.
        switch (requestCode)
        {
        case REQUEST_CODE_SIGN_IN:
            // A cancelled sign-in or a missing result is ignored, and no retry is made.
            if (resultCode == Activity.RESULT_OK && resultData != null)
                this.handleSignInResult (resultData);
            break;

        case REQUEST_CODE_OPEN_DOCUMENT:
            if (resultCode == Activity.RESULT_OK && resultData != null)
            {
                Uri uri = resultData.getData();

                // The picker can return a result without a URI, and then nothing is opened.
                if (uri != null)
                    this.openFile (uri);
            }
            break;
        }

        super.onActivityResult (requestCode, resultCode, resultData);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        ScrollView scrollView = new ScrollView(this);
        this.textView = new TextView (this);

        this.textView.setPadding (8, 8, 8, 8);
        // Use a built-in text appearance.
        this.textView.setTextAppearance (this, android.R.style.TextAppearance_Medium);
        // Want to be able to click on URLs.
        this.textView.setAutoLinkMask (Linkify.WEB_URLS);
        this.textView.setMovementMethod (LinkMovementMethod.getInstance());
        
        scrollView.addView (this.textView);
        this.setContentView (scrollView);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(! DeviceUtil.isChromebook());

        // Sign in first; the result arrives in onActivityResult.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder (GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestScopes (new Scope ("https://www.googleapis.com/auth/drive.appdata"))
                .build();
        this.startActivityForResult (GoogleSignIn.getClient (this, signInOptions).getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        final int id = item.getItemId();

        // The home button closes this screen and returns to the previous activity.
        if (id == android.R.id.home)
        {
            // Go back to the previous activity
            this.finish();

            return true;
        }

        return super.onOptionsItemSelected (item);
    }
}
