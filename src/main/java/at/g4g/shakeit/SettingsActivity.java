package at.g4g.shakeit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Hosts SettingsFragment. The intent's "page" extra becomes the fragment's tag, which picks the
 * screen; the other extras (such as "group") become its arguments. Without a page the top-level
 * list is shown.
 */
public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            String page = getIntent().getStringExtra("page");
            SettingsFragment fragment = new SettingsFragment();
            fragment.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment, page != null ? page : "settings")
                    .commit();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }
}
