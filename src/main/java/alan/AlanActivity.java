package alan;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Base activity: keeps the state of views in the preferences that FloatingViewService reads, and
 * opens Play Store pages.
 */
public class AlanActivity extends Activity {

    private SharedPreferences prefs() {
        return getSharedPreferences("shared", MODE_PRIVATE);
    }

    /** Ticks the CheckBox id from the boolean preference key, init when unset. */
    public void lPrefUI(int id, String key, boolean init) {
        ((CheckBox) findViewById(id)).setChecked(prefs().getBoolean(key, init));
    }

    /** Fills the text field id from the string preference key, init when unset. */
    public void lPrefUI(int id, String key, String init) {
        ((TextView) findViewById(id)).setText(prefs().getString(key, init));
    }

    /** Saves a CheckBox's tick as a boolean, a text field's text as a string. */
    public void sPrefUI(int id, String key) {
        View view = findViewById(id);
        if (view instanceof CheckBox)
            prefs().edit().putBoolean(key, ((CheckBox) view).isChecked()).apply();
        else
            prefs().edit().putString(key, ((TextView) view).getText().toString()).apply();
    }

    public void openPlaystoreApp(String appId) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
    }

    /** The publisher's apps: the publisher is named as in the package, com.valratro. */
    public void openPlayStoreMyApps() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Valratro")));
    }
}
