/*
 * Opens a screen holding an empty scrolling TextView and, during onCreate, loads game data. It
 * loads the opening map through ReversiBase.loadOpenings, PositionStore from the asset avoid.ser,
 * and the shared edge evaluator's tables from edge2x.ser. A failed asset load is logged and the
 * screen still opens. The home button closes the screen.
 */
package wellefen.reversi;

import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.reversi.search.EdgeEvaluator;
import app.reversi.search.PositionStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;

import tools.Duplet;

import app.util.DeviceUtil;

public final class Test extends AppCompatActivity
{
    /**
     * Static, so every instance shares one evaluator, and each onCreate reloads its tables into
     * the same object.
     */
    private static final EdgeEvaluator edgeTable = new EdgeEvaluator();

    /**
     * An instance field, so it is null on each new instance and the map is loaded on every
     * creation.
     */
    private HashMap<Duplet,String> openingMap;

    private TextView textView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ScrollView scrollView = new ScrollView(this);

        this.textView = new TextView (this);
        this.textView.setPadding (8, 8, 8, 8);
        // Use a built-in text appearance.
        this.textView.setTextAppearance (this, android.R.style.TextAppearance_Medium);
        // Want to be able to click on URLs.
        this.textView.setAutoLinkMask (Linkify.WEB_URLS);
        this.textView.setMovementMethod (LinkMovementMethod.getInstance());
        // Load the opening map.
        if (openingMap == null)
            openingMap = ReversiBase.loadOpenings(this);

        AssetManager assets = this.getAssets();

        // try-with-resources closes the asset stream. ClassNotFoundException comes from
        // deserialization.
        try (ObjectInputStream ois = new ObjectInputStream(assets.open("avoid.ser")))
        {
            PositionStore.load (ois);
        }
        catch (IOException | ClassNotFoundException ie)
        {
            Log.d ("Test","Exception in onCreate", ie);
        }

        scrollView.addView (this.textView);
        this.setContentView (scrollView);

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(! DeviceUtil.isChromebook());

        try (InputStream is = assets.open ("edge2x.ser"))
        {
            // The ObjectInputStream is not a resource itself, but closing is at the end of the try
            // closes the asset it reads from.
            edgeTable.loadTables(new ObjectInputStream (is));
        }
        catch (IOException ioex)
        {
            Log.d ("Test", "IOException reading edge2x.ser", ioex);
        }
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        final int id = item.getItemId();

        if (id == android.R.id.home)
        {
            // Go back to the previous activity
            this.finish();

            return true;
        }

        return super.onOptionsItemSelected (item);
    }

    @Override
    public void onResume()
    {
        // Adds nothing beyond the base behaviour. The TextView gets no text anywhere on this
        // screen.
        super.onResume();
    }
}
