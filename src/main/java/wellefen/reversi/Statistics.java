/*
 * Shows a player's game record as an HTML page in a WebView. onCreate wraps the WebView in a
 * ScrollView, and onResume rebuilds the whole page each time the screen returns to the front. The
 * page merges counts saved in the default shared preferences with pending counts held in
 * ReversiBase's static arrays, lists them per level, and adds the score and level rating from
 * computeScore. The optional intent extras "player" and "error_message" add header lines. The
 * options menu opens ShowHelp, and the home button closes the screen.
 */
package wellefen.reversi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.reversi.search.GameStatsCodec;

import java.util.Calendar;

import app.util.DeviceUtil;

public final class Statistics extends AppCompatActivity
{
    /**
     * Builds year-month-day from an epoch time in milliseconds, using the default calendar and
     * time zone. Calendar.MONTH is zero-based, hence the added one, and no field is zero-padded,
     * so the ninth month prints as 9.
     */
    static private String formatDate (long s)
    {
        Calendar cal = Calendar.getInstance();

        cal.setTimeInMillis(s);

        return cal.get(Calendar.YEAR) +"-"+ (cal.get(Calendar.MONTH) + 1) +"-"+ cal.get(Calendar.DAY_OF_MONTH);
    }

    private SharedPreferences preferences;

    /**
     * On API 22 and below, the WebView gets a context created from an empty Configuration. On
     * newer versions it gets the given context unchanged.
     */
    private Context compatContext (Context context)
    {
        if (Build.VERSION.SDK_INT <= 22)
            return context.createConfigurationContext(new Configuration());
        else
            return context;
    }

    // Compute (subjective) level up to which player can play good games and suggested level accordingly.
    public static int[] computeScore (int[] wins, int[] drawn, int[] lost)
    {
        // Returns {highLevel, points} for levels 1 to 7, and index 0 of each array is ignored, so
        // each array needs at least 8 entries. Example: at level 3 (weight 4), 10 wins, 2 draws
        // and 4 losses give (10+1)*50/(16+10) = 550/26 = 21 points, adding 84. The loss ratio 4/12
        // is below 1.25, so highLevel becomes 3.
        int highLevel = 0, points = 0;
        int levelScore = 1;

        // levelScore doubles each pass, so the weights run from 1 at level 1 to 64 at level 7.
        // highLevel is overwritten by every level that qualifies, so it ends at the highest one.
        for (int i=1; i <= 7; ++i, levelScore *= 2)
        {
            // Draws count half and integer division truncates. The +10 in the divisor damps small
            // samples: a single win scores 50/11 = 4.
            int levelPoints = (wins[i] + drawn[i] / 2) * 50 / (wins[i] + drawn[i] + lost[i] + 10);

            if (levelPoints > 0)
                points += levelScore * levelPoints;

            // Losses below 1.25 times wins plus draws => assign highLevel
            if (wins[i] > 0 && lost[i] / (float) (wins[i] + drawn[i]) < 1.25f)
                highLevel = i;
        }

        int[] result = new int[2];

        result[0] = highLevel;
        result[1] = points;

        return result;
    }

    /**
     * Looks only at levels 1 to 7, the same range the table shows. Index 0 never counts.
     */
    static private boolean hasAnyData (int[] a)
    {
        for (int i=1; i <= 7; ++i)
            if (a[i] > 0)
                return true;
        return false;
    }
    
    @Override
    public void onCreate (Bundle b)
    {
        super.onCreate(b);

        // Must be set here because onResume, which runs after onCreate, reads every value from it.
        this.preferences = PreferenceManager.getDefaultSharedPreferences (this);

        ScrollView scrollView = new ScrollView(this);
        // Kept in a field so that onResume can reload its content on every resume.
        this.webView = new WebView (this.compatContext(this));
        this.webView.setPadding(8, 8, 8, 8);
        scrollView.addView (webView);
        this.setContentView (scrollView);

        // The up arrow is hidden when DeviceUtil reports a Chromebook.
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(! DeviceUtil.isChromebook());
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate (R.menu.statsmenu, menu);

        MenuItem help_item = menu.findItem (R.id.menu_help);
        // Puts help in the action bar when there is room, otherwise in the overflow menu.
        help_item.setShowAsAction (MenuItem.SHOW_AS_ACTION_IF_ROOM);

        return true;
    }


    @Override
    public boolean onOptionsItemSelected (MenuItem menuItem)
    {
        final int id = menuItem.getItemId();

        if (id == android.R.id.home)
        {
            // Go back to the previous activity
            this.finish();

            return true;
        }
        else if (id == R.id.menu_help)
        {
            Intent intent = new Intent (this, ShowHelp.class);
            // ShowHelp receives this key to pick the statistics section of the help.
            intent.putExtra ("help", "reversi#statistics");
            this.startActivity (intent);

            return true;
        }

        return super.onOptionsItemSelected (menuItem);
    }

    private WebView webView;
    
    @Override
    public void onResume()
    {
        super.onResume();

        StringBuilder theText = new StringBuilder (128);

        theText.append
            ("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");
        theText.append
            ("<html><head><meta http-equiv=\\\"Content-Type\\\" content=\\\"text/html; charset=UTF-8\\\"></head><body>");

        String player = this.getIntent().getStringExtra("player");
        if (player != null)
        {
            // The player name is HTML-escaped before it goes into the label format, so its
            // characters show as text rather than markup.
            theText.append (String.format (this.getString (R.string.label_player), TextUtils.htmlEncode (player)));
            theText.append ("<br>");
        }

        String errorMsg = this.getIntent().getStringExtra("error_message");
        if (errorMsg != null)
        {
            theText.append (errorMsg);
            theText.append (" &rArr; ");
            theText.append (this.getString (R.string.incomplete_stats));
            theText.append ("<br>");
        }
        
        // -1 means no saved timestamp. A larger value in pendingLastGameTs[0] replaces it, so the
        // most recent source is shown.
        long tStamp = this.preferences.getLong("last_game_ts", -1);
        
        if (tStamp < ReversiBase.pendingLastGameTs[0])
            tStamp = ReversiBase.pendingLastGameTs[0];
        
        // Zero suppresses the date line. With no stored value (-1) and a pending value of 0,
        // tStamp ends at 0 and no date is shown.
        if (tStamp != 0)
        {
            theText.append(String.format (this.getString (R.string.last_play), formatDate(tStamp)));
        }
        
        // Insert a horizontal rule.
        theText.append ("<hr>");

        // Arrays have table_max+1 slots so that a level indexes its slot directly. Slots start at
        // zero, so a missing or empty string leaves that table all zeros.
        final int table_max = 7;
        int[] win_count = new int [table_max+1], lost_count = new int [table_max+1],
              drawn_count = new int [table_max+1];
        
        // Each table is built in the same order: the saved string is decoded first, then the
        // matching pending string is added on top. Pending index 0 holds wins, 1 losses and 2
        // draws.
        String str = this.preferences.getString("num1_win", null);
        
        if (str != null && str.length() > 0)
            GameStatsCodec.decodeCounts (str, win_count);
        
        str = ReversiBase.pendingStats[0];
        if (str != null && str.length() > 0)
            GameStatsCodec.addCounts (str, win_count);

        // Read score table for losses
        str = this.preferences.getString("num1_lost", null);
        
        if (str != null && str.length() > 0)
            GameStatsCodec.decodeCounts (str, lost_count);
        str = ReversiBase.pendingStats[1];
        if (str != null && str.length() > 0)
            GameStatsCodec.addCounts (str, lost_count);

        // Read score table for draws
        str = this.preferences.getString("num1_drawn", null);
        
        if (str != null && str.length() > 0)
            GameStatsCodec.decodeCounts (str, drawn_count);
        str = ReversiBase.pendingStats[2];
        if (str != null && str.length() > 0)
            GameStatsCodec.addCounts (str, drawn_count);

        // If we don't have any data in table, say so.
        if (hasAnyData(win_count) || hasAnyData(lost_count) || hasAnyData(drawn_count))
        {
            // All seven level rows are written, including rows whose counts are all zero.
            theText.append("<table>");
            theText.append("<tr><th>");
            theText.append(this.getString(R.string.level));
            theText.append("</th><th>");
            theText.append(this.getString(R.string.win));
            theText.append("</th><th>");
            theText.append(this.getString(R.string.drawn));
            theText.append("</th><th>");
            theText.append(this.getString(R.string.lost));
            theText.append("</th></tr>");
            
            for (int i=1; i <= table_max; ++i)
            {
                theText.append("<tr><td>");
                theText.append(i);
                theText.append("</td><td>");
                theText.append(win_count[i]);
                theText.append("</td><td>");
                theText.append(drawn_count[i]);
                theText.append("</td><td>");
                theText.append(lost_count[i]);
                theText.append("</td></tr>");
            }

            theText.append("</table>");

            int[] scoreInfo = computeScore (win_count, drawn_count, lost_count);
            int highLevel = scoreInfo[0],
                score = scoreInfo[1];

            // Insert a horizontal rule.
            theText.append("<hr>");

            // The score line appears only when positive. A highLevel of 0 means no level passed
            // the loss-ratio test, so the invalid-data text is shown instead.
            if (score > 0)
            {
                theText.append(String.format(this.getString(R.string.your_score), score));
                theText.append("<br>");
            }

            if (highLevel > 0)
                theText.append(String.format(this.getString(R.string.level_rating), highLevel));
            else
                theText.append(this.getString(R.string.rating_invalid_data));

            theText.append("<hr>");
            theText.append(this.getString(R.string.statistics_warning));
        }
        else
            theText.append (this.getString (R.string.no_stat_data));

        theText.append ("</body></html>");

        // The asset base URL lets relative references in the page resolve to files under the app's
        // assets.
        this.webView.loadDataWithBaseURL ("file:///android_asset/", theText.toString(), "text/html", "utf-8", null);
    }
}
