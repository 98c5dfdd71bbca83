/*
 * Shows the credits from the credits.txt asset as HTML in a scrollable text view, with web
 * addresses made clickable. A double tap on the text replaces the credits with diagnostic text
 * from ReversiBase. The gesture detector receives touches through a listener that never consumes
 * them, so scrolling and link taps still work.
 */
package wellefen.reversi;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import com.google.android.material.textview.MaterialTextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;

import app.util.DeviceUtil;

public final class ShowCredits extends AppCompatActivity {
  private static boolean dispatchTouch(GestureDetectorCompat detector, View view, MotionEvent event){
    detector.onTouchEvent(event);
    // Returning false leaves the event unconsumed, so the TextView still handles link clicks and
    // the ScrollView still scrolls.
    return false;
  }
  @Override public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final ScrollView scroll = new ScrollView(this);
    final MaterialTextView textView = new MaterialTextView(this);
    textView.setPadding(8, 8, 8, 8);
    textView.setTextAppearance(this,android.R.style.TextAppearance_Medium);
    textView.setAutoLinkMask(Linkify.WEB_URLS);
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    StringBuilder htmlBuf = new StringBuilder();
    String line;
    try{
      BufferedReader reader = new BufferedReader(new
        InputStreamReader(getAssets().open("credits.txt"), StandardCharsets.UTF_8));
      // readLine drops line terminators, so lines are joined with no separator, and any line
      // breaks must come from HTML tags. For example, "a" then "b" become "ab".
      while((line = reader.readLine()) != null){
        htmlBuf.append(line);
      }
      reader.close();
      textView.setText(Html.fromHtml(htmlBuf.toString()));
    } catch(IOException e) {
      // On a read failure the view is still shown, but with no text.
      Log.d("ShowCredits", "IOException reading credits.txt");
    }
    scroll.addView(textView);
    setContentView(scroll);
    ActionBar bar = getSupportActionBar();
    if(bar!=null) bar.setDisplayHomeAsUpEnabled(!DeviceUtil.isChromebook());
    final ShowCredits activity = this;
    final GestureDetectorCompat detector = new GestureDetectorCompat(this,
      new GestureDetector.SimpleOnGestureListener(){
	   @Override
	   public boolean onDoubleTap(MotionEvent e) {
	     PreferenceManager.getDefaultSharedPreferences(activity);
	     // Auto-linking is turned off before the diagnostic text is set, so none of it is turned
	     // into links.
	     textView.setAutoLinkMask(0);
	     final StringBuilder diags = new StringBuilder(32)
	       .append("diag: ").append(ReversiBase.errorMessage).append('\n')
	       .append(ReversiBase.buildDebugInfo(activity, getResources(), getPackageManager(), "\n"));
	     textView.setText(diags);
	     return true;
	   }
	 });
    textView.setOnTouchListener((v, m) -> dispatchTouch(detector,v,m));
  }
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
      case android.R.id.home: finish(); return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
