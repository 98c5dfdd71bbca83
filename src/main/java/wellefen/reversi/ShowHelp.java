/*
 * Opens a full-screen WebView on an asset page named by the intent and closes on the action bar's
 * up arrow.
 */
package wellefen.reversi;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.util.DeviceUtil;

/**
 * Shows the help page that the "help" extra names, such as "reversi#settings": the page
 * reversi.html of the assets at its part "settings".
 */
public final class ShowHelp extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // A limit of 2 splits only at the first '#'. "reversi#settings" gives "reversi" and
        // "settings", while a name without '#' yields one part and no fragment.
        String[] help = getIntent().getStringExtra("help").split("#", 2);
        webView.loadUrl("file:///android_asset/" + help[0] + ".html" + (help.length > 1 ? "#" + help[1] : ""));
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // The up arrow is hidden on Chromebooks.
            bar.setDisplayHomeAsUpEnabled(!DeviceUtil.isChromebook());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity and returns to its caller.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
