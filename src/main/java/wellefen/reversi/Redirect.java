/*
 * Shows an explanatory message from the msg_corrupt_app string, headed by the package name and
 * version, with a button that opens a store search for the publisher's apps.
 */
package wellefen.reversi;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

public final class Redirect extends FragmentActivity {
  /**
    || Opens the store search for the publisher's apps.
  */
  private void openMarket(View view){
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW,
        Uri.parse("market://search?q=pub:ExamplePublisher"));
      startActivity(intent);
    } catch(ActivityNotFoundException e) {}
  }
  @Override public void onCreate(Bundle savedState){
    super.onCreate(savedState);
    Spanned broken = Html.fromHtml(getResources().getString(R.string.msg_corrupt_app));
    setContentView(R.layout.redirect);
    ((TextView)findViewById(R.id.redir_info))
      .setText(TextUtils.concat("wellefen.reversi("+ReversiBase.getVersionName()+")\n\n", broken));
    findViewById(R.id.marketbutton).setOnClickListener(this::openMarket);
  }
}
