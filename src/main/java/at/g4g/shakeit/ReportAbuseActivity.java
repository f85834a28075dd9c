/*
 * Hosts a ReportAbuseFragment in R.id.container and passes it the report target from the launching
 * intent. The content type defaults to 1 and the object and site ids to 0, while the name and
 * image path are null when absent.
 */
package at.g4g.shakeit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ReportAbuseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_abuse);

        // On recreation the fragment manager restores the existing fragment, so adding it only on
        // first creation avoids a second copy.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putInt("contentType", getIntent().getIntExtra("contentType", 1));
            args.putLong("objectId", getIntent().getLongExtra("objectId", 0));
            args.putInt("siteId", getIntent().getIntExtra("siteId", 0));
            args.putString("name", getIntent().getStringExtra("name"));
            args.putString("imagePath", getIntent().getStringExtra("imagePath"));

            ReportAbuseFragment fragment = new ReportAbuseFragment();
            fragment.setArguments(args);
            getFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report_abuse, menu);
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the Calligraphy library can apply its fonts to this activity's
        // views.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Settings is consumed with no action; other items go to the default handling.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
