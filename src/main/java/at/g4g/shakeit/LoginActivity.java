/*
 * Shows a username and password form and logs in through a bound ShakeItService. The sign-in
 * button stays disabled until the service connection delivers the binder and onServiceReady
 * enables it. attemptLogin checks that both fields are filled in and then runs UserLoginTask,
 * which writes the credentials to preferences, asks the service to log in and, on success, fetches
 * the user. onPostExecute either finishes with RESULT_OK and loginSuccess, shows a toast for being
 * offline or for a failed request, or marks the password as incorrect. A non-null loginTask marks
 * an attempt in progress and blocks a second one.
 */
package at.g4g.shakeit;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.core.BaseConfiguration;
import at.g4g.shakeit.services.ShakeItService;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Utils;

/**
 * A login screen that offers login via username/password.
 */
public class LoginActivity extends Activity {

    // UI references.
    private EditText usernameField;
    private EditText passwordField;
    
    private View loginForm;
    private View loginStatus;
    private TextView loginStatusMessage;
    
    // Values for username and password at the time of the login attempt.
    private String username;
    private String password;

    /**
     * Stays null until onServiceConnected; UserLoginTask calls it from the background thread.
     */
    private ShakeItService service = null;
    private boolean serviceBound = false;
    /**
     * Holds bindService's return value so that onDestroy unbinds only a bind that was accepted.
     */
    private boolean bindRequested = false;
    /**
     * Non-null while a login runs; onPostExecute and onCancelled set it back to null.
     */
    private UserLoginTask loginTask = null;
    private BaseConfiguration preferences = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature( Window.FEATURE_ACTION_BAR );
        setContentView(R.layout.activity_login);
        preferences = new AppConfiguration(getApplicationContext());

        Intent intent = new Intent(this, ShakeItService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the connection callback
        // arrives later, on the main thread.
        bindRequested = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // Set up the login form.
        usernameField = (EditText) findViewById(R.id.username);        
        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // R.id.login is the custom IME action and IME_NULL comes from the Enter key;
                // returning true consumes the event.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });        

        loginForm = findViewById(R.id.login_form);
        loginStatus = findViewById(R.id.login_status);
        loginStatusMessage = (TextView) findViewById(R.id.login_status_message);        

        // Disabled until onServiceReady, so the button cannot start a login before service is set.
        findViewById(R.id.sign_in_button).setEnabled(false);
        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast works only because the service returns its in-process LocalBinder.
            ShakeItService.LocalBinder b = (ShakeItService.LocalBinder) binder;
            service = b.getService();
            serviceBound = true;
            onServiceReady();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("LoginActivity", "onDestroy");
        // Unbind only if the bind was requested, because unbinding a connection that was never
        // bound throws.
        if (bindRequested){
            unbindService(serviceConnection);
            bindRequested = false;
            serviceBound = false;
        }
    }

    private void onServiceReady() {
        Log.d("LoginActivity", "serviceReady");
        findViewById(R.id.sign_in_button).setEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The menu is inflated and then cleared, so no items show; the finally block blanks the
        // title and hides the home icon even if clear throws.
        super.onCreateOptionsMenu( menu );
        getMenuInflater().inflate(R.menu.login, menu);

        try
        {
            menu.clear();
        } catch( Exception e )
        {
            e.printStackTrace();
        } finally
        {
            setTitle( "" );
            // hide the home icon
            getActionBar().setDisplayShowHomeEnabled( false );
        }

        return true;
    }

    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (missing fields), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        // Ignores taps and key presses while a login task is running.
        if (loginTask != null) {
            return;
        }

        // Reset errors.
        usernameField.setError(null);
        passwordField.setError(null);

        // Store values at the time of the login attempt.
        username = usernameField.getText().toString();
        password = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(Html.fromHtml("<font color='red'>" + getString(R.string.error_field_required)));
            focusView = passwordField;
            cancel = true;
        }

        // Check for a valid username.
        if (TextUtils.isEmpty(username)) {
            usernameField.setError(Html.fromHtml("<font color='red'>" + getString(R.string.error_field_required)));
            focusView = usernameField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            loginStatusMessage.setText(R.string.login_progress_signing_in);
            showProgress(true);
            // An AsyncTask can execute only once, so each attempt creates a new one.
            loginTask = new UserLoginTask();
            loginTask.execute((Void) null);
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // Swaps the two views: the progress view shows while the form is hidden, and the reverse.
        loginStatus.setVisibility(show ? View.VISIBLE : View.GONE);
        loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // The credentials are written to preferences before service.attemptLogin, which takes
            // no arguments.
            preferences.put("username", username);
            preferences.put("password", password);

            // Three outcomes: null means the request failed, false means the credentials were
            // rejected, and true means success.
            Boolean success = service.attemptLogin();
            if (success != null && success) {
                // The login pair's first value is cast to Long and its second to Integer before
                // they are passed to fetchAndStoreUser.
                Pair token = preferences.getLoginPair();
                service.fetchAndStoreUser((Long) token.first, (Integer) token.second);
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Cleared before the outcome is handled, so a new attempt can start after any result.
            loginTask = null;
            showProgress(false);

            // A null result shows an offline toast when there is no network and a request-failed
            // toast otherwise.
            if (result == null) {
                if (!Utils.isNetworkAvailable(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), R.string.you_are_offline, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.request_failed, Toast.LENGTH_LONG).show();
                }
            } else if (result) {        
                Intent data = new Intent();
                data.putExtra("loginSuccess", true);
                setResult(Activity.RESULT_OK, data);

                // Stored as the string "true", not as a boolean.
                preferences.put("registered", "true");

                finish();

            } else {
                // A false result means the server rejected the login, shown as an
                // incorrect-password error with focus on that field.
                passwordField.setError(Html.fromHtml("<font color='red'>" + getString(R.string.error_incorrect_password)));
                passwordField.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            loginTask = null;
            showProgress(false);
        }
    }
}
