/*
 * Hosts the settings screen. The activity places a PreferencesFragment in its content area, and
 * its menu offers a help entry and an up action. The fragment builds its preferences from
 * R.xml.preferences and shows the label of the chosen start-up code as that entry's summary. It
 * listens for every preference change, notifies BackupManager, and for some keys sets the activity
 * result to RESULT_OK so the caller can tell that a setting it depends on changed.
 */
package wellefen.reversi;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import java.util.Arrays;
import java.util.List;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.util.DeviceUtil;

public final class PreferencesFragXML extends AppCompatActivity {
  @Override protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ActionBar bar = getSupportActionBar();
    // The up button is shown only when DeviceUtil.isChromebook() is false.
    if(bar!= null) bar.setDisplayHomeAsUpEnabled(!DeviceUtil.isChromebook());
    // The fragment is added only on first creation, because after recreation the fragment manager
    // restores the existing fragment, and replacing it again would discard that instance.
    if(savedInstanceState == null) getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new PreferencesFragment()).commit();
  }
  @Override public boolean onCreateOptionsMenu(final Menu m) {
    getMenuInflater().inflate(R.menu.settingsmenu, m);
    m.findItem(R.id.menu_help).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    return true;
  }
  @Override public boolean onOptionsItemSelected(final MenuItem i) {
    int id = i.getItemId();
    if(id == android.R.id.home) {
      finish();
      return true;
    } else if (id == R.id.menu_help) {
      Intent help = new Intent(this, ShowHelp.class);
      // ShowHelp receives the page reference under the "help" extra key.
      help.putExtra("help","reversi#settings");
      startActivity(help);
      return true;
    }
    return super.onOptionsItemSelected(i);
  }
  public static class PreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener{
    SharedPreferences prefs;
    Preference startUpPreference;
    /**
     * codes and labels are parallel arrays, so the label at index i belongs to the code at index
     * i. An unset preference counts as "newgame". If the stored code is in neither array position,
     * the summary stays unchanged. For example, if the code matches codes.get(2), the summary
     * becomes labels.get(2).
     */
    private void updateStartUpSummary(){
      List<String> codes = Arrays.asList(getResources().getStringArray(R.array.startup_codes));
      List<String> labels = Arrays.asList(getResources().getStringArray(R.array.startup_labels));
      String code = prefs.getString("start_up", "newgame");
      for(int i = 0; i < codes.size(); i++)
       if(codes.get(i).equals(code)) {startUpPreference.setSummary(labels.get(i)); break;}
    }
    @Override public void onCreatePreferences(final Bundle b, final String root) {
      setPreferencesFromResource(R.xml.preferences, root);
      PreferenceScreen ps = getPreferenceScreen();
      // prefs must be assigned here before updateStartUpSummary runs, since that method reads from
      // it.
      this.prefs =  ps.getSharedPreferences();
      Preference info = ps.findPreference("version_info");
      if(info!=null) info.setSummary("1.5-8neg");
      startUpPreference = ps.findPreference("start_up");
      if(startUpPreference!=null) updateStartUpSummary();
      prefs.registerOnSharedPreferenceChangeListener(this);
    }
    @Override public void onSharedPreferenceChanged(SharedPreferences t, final String key) {
      if(getActivity()==null) return;/*not attached to an activity*/
      final Context c = getActivity();
      (new BackupManager(c)).dataChanged();
      switch(key){
        case "start_up": if(startUpPreference!=null) updateStartUpSummary(); break;
        case "computer_mode": {
	  // Only a computer_mode change sends back data, the "dirtyflag" extra. The mood and screen
	  // keys return RESULT_OK without data, and any other key leaves the result unchanged.
	  final Intent result = new Intent().putExtra("dirtyflag", "computermode");
	  getActivity().setResult(RESULT_OK, result);
	  break;
        }
        case "mood_indicator":
        case "keep_screen_on":
	  getActivity().setResult(RESULT_OK);
          break;
      }
    }
  }
}
