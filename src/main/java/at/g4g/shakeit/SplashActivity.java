/*
 * Acts as the entry screen that runs sign-up, login and account recovery by chaining
 * sub-activities with startActivityForResult and routing their results by request code in
 * onActivityResult. On resume a Google account is picked, and TokenFetchTask fetches a token for
 * it off the UI thread; that token gates registration, recovery and profile registration. Profile
 * data from the Facebook login (source 0) or the Google people endpoint (source 1) is parsed by
 * handleProfile into the name, gender, birthdate and avatar fields, which are then passed as
 * extras to the phone and code verification screens. The static pendingRequest records which flow
 * was running, so onRequestPermissionsResult can resume it after a runtime permission prompt;
 * every successful chain ends in openMainActivity.
 */
package at.g4g.shakeit;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import at.g4g.shakeit.callback.ServiceCallback;
import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.core.BaseConfiguration;
import at.g4g.shakeit.services.ServiceLocator;
import at.g4g.shakeit.util.PermissionHelper;
import at.g4g.shakeit.util.Utils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SignInButton;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SplashActivity extends Activity implements ServiceCallback {
    /**
     * Scope string given to GoogleAuthUtil.getToken. The Google sign-in button replaces it with an
     * OAuth2 scope, and that value stays in place for every later fetch in this activity.
     */
    String serverClientId = "audience:server:client_id:YOUR_CLIENT_ID.apps.googleusercontent.com";
    /**
     * When true, TokenFetchTask uses the fetched token only to load the Google profile and never
     * stores it in authToken; only the Google button sets it, and nothing here clears it.
     */
    boolean useGoogleLogin = false;
    /**
     * Written by TokenFetchTask on its background thread; while it is null, registration, recovery
     * and profile registration stop with the no_valid_token toast.
     */
    String authToken;
    /**
     * While this is null, every onResume opens the account picker again.
     */
    String accountName;
    /**
     * handleProfile sets this to true and it is forwarded to CodeVerificationActivity; the
     * registration result can also overwrite it.
     */
    private boolean unlinkFile;
    String avatarPath;
    String displayName;
    /**
     * 1 for a profile gender of "male", 2 for any other value, and 0 when the registration result
     * carries no gender.
     */
    int gender;
    Date birthdate;
    private String facebookId;
    /**
     * Result of code verification: 3 leads to the profile picture step, 1, 2 and 4 open the main
     * screen, and any other value is only logged.
     */
    private int accountCreationChooser;
    /**
     * Static, together with profileSource, so the last profile handed to handleProfile outlives
     * this instance and can be replayed after the permission prompt closes.
     */
    private static JSONObject savedProfile = null;
    private static Integer profileSource = null;
    private List<String> facebookFriends;
    private boolean recoverUser;
    CallbackManager callbackManager;

    /**
     * Marks the flow that is waiting: 2 login, 3 phone verification, 4 registration, 5 code
     * verification, 6 recovery, 7 Facebook profile. onRequestPermissionsResult resets it to 0
     * after acting on it.
     */
    static int pendingRequest = 0;
    String phoneNumber;
    String authCode;
    /**
     * Checked as a whole: registration, recovery and profile handling go ahead only when
     * PermissionHelper reports every entry granted.
     */
    private ArrayList<String> requiredPermissions = new ArrayList<String>(Arrays.asList(
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE));

    private BaseConfiguration appCore = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView because the layout's LoginButton needs an initialized
        // Facebook SDK; the callback manager created next only receives results that
        // onActivityResult forwards to it.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        // Window features must be requested before the content view is set, so this call has to
        // come first.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        setContentView(R.layout.activity_splash);

        recoverUser = false;

        appCore = new AppConfiguration(getApplicationContext());

        SignInButton btnGoogleLogin = (SignInButton) findViewById(R.id.sign_in_button_google);
        btnGoogleLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                useGoogleLogin = true;
                // Changes the token scope so the token can authorize the people endpoint call in
                // TokenFetchTask; without an account this leads to the picker first.
                serverClientId = "oauth2:https://www.googleapis.com/auth/plus.me";
                requestGoogleToken();
            }
        });

        final LoginButton btnFacebookLogin = (LoginButton) findViewById(R.id.btnFacebookLogin);
        // handleFacebookLogin checks the granted set for this permission, so a user who declines
        // it is sent down the revoke branch.
        btnFacebookLogin.setReadPermissions(Arrays.asList("user_birthday"));

        btnFacebookLogin.registerCallback(callbackManager, new FacebookCallback() {

            @Override
            public void onSuccess(Object o) {
                handleFacebookLogin((LoginResult) o);
            }

            @Override
            public void onCancel() {
                Log.d("facebook", "onCancel");
            }

            @Override
            public void onError(FacebookException e) {
                Log.d("facebook", "onError");
                Log.v("LoginActivity", e.toString());
            }

            // Sets pendingRequest to 7 first, so a permission prompt raised inside handleProfile
            // replays the saved profile afterwards. If user_birthday was not granted, it sends
            // DELETE /me/permissions, which revokes the app's permissions, and only logs any
            // error. Otherwise it requests /me and hands the JSON to handleProfile as source 0.
            public void handleFacebookLogin(LoginResult result) {
                pendingRequest = 7;
                Log.d("facebook", "onSuccess");
                if (!AccessToken.getCurrentAccessToken().getPermissions().contains("user_birthday")) {
                    new GraphRequest(
                            AccessToken.getCurrentAccessToken(),
                            "/me/permissions",
                            null,
                            HttpMethod.DELETE,
                            new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(GraphResponse response) {
                                    if (response != null) {
                                        FacebookRequestError error = response.getError();
                                        if (error != null) {
                                            Log.e("SplashActivity", error.toString());
                                        }
                                    }
                                }
                            }
                    ).executeAsync();
                } else {
                    GraphRequest request = GraphRequest.newMeRequest(
                            result.getAccessToken(),

                            new GraphRequest.GraphJSONObjectCallback() {

                                @Override
                                public void onCompleted(JSONObject object, GraphResponse response) {
                                    // Parse, date and URL failures are only printed, so the
                                    // profile fields may be left partly filled.
                                    try {
                                        handleProfile(object, 0);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    } catch (MalformedURLException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    Log.d("LoginActivity", response.toString());
                                    Log.v("LoginActivity", response.toString());
                                }
                            });
                    Bundle parameters = new Bundle();
                    // picture.type(large) makes the response include picture.data.url, which
                    // handleProfile reads as the avatar address.
                    parameters.putString("fields", "id,name,gender, birthday,picture.type(large)");
                    request.setParameters(parameters);
                    request.executeAsync();
                }
            }
        });

        // Asks for the whole list up front; the two final flags are PermissionHelper options that
        // this class sets differently only in handleProfile.
        if (!PermissionHelper.areAllGranted(requiredPermissions, this)) {
            PermissionHelper.requestPermissions(requiredPermissions, this, this, false, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.splash, menu);
        // Clears the menu right after inflating it, so the action bar shows no items; the finally
        // block blanks the title and hides the home icon even if clear throws.
        try {
            menu.clear();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            setTitle("");
            getActionBar().setDisplayShowHomeEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its custom fonts to the views this
        // activity inflates.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    public void onBtnRegister(View view) {
        // If permissions are missing, registration starts later from onRequestPermissionsResult,
        // but only for request code 9 with every permission granted; recoverUser is cleared so
        // that handler picks registration and not recovery.
        pendingRequest = 4;

        if (PermissionHelper.areAllGranted(requiredPermissions, this)) {
            startActivityForResult(new Intent(getApplicationContext(), RegistrationActivity.class), 4);
        } else {
            recoverUser = false;
            PermissionHelper.requestPermissions(requiredPermissions, this, this, false, true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Lets PermissionHelper clear its own pending state and process the grants before this
        // activity decides whether to resume a flow.
        PermissionHelper.clearPendingRequest(requestCode);
        PermissionHelper.handlePermissionResult(permissions, this, grantResults);

        // Value 7 replays the saved profile; otherwise request code 9 with every permission
        // granted resumes registration or recovery, depending on recoverUser. A partial grant or
        // any other code only falls through to the reset below.
        if (pendingRequest != 0) {
            if (pendingRequest == 7) {
                try {
                    // This replays the profile stored by handleProfile, once one is stored; a
                    // login that fetched no profile leaves nothing to replay.
                    if (savedProfile != null)
                        handleProfile(savedProfile, profileSource);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else if (!recoverUser && requestCode == 9 && PermissionHelper.areAllGranted(requiredPermissions, this)) {
                startActivityForResult(new Intent(getApplicationContext(), RegistrationActivity.class), 4);
            } else if (recoverUser && requestCode == 9 && PermissionHelper.areAllGranted(requiredPermissions, this)) {
                startRecoveryVerification();
            }
        }

        // Reset on every path, so a later permission result cannot replay a flow that has already
        // run or been dropped.
        pendingRequest = 0;
    }

    public void onBtnLogin(View view) {
        pendingRequest = 2;
        // Result arrives as request 2; the main screen opens only when the returned intent has
        // loginSuccess set to true.
        startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), 2);
    }

    public void onBtnRecoverExistingAccount(View view) {
        // Recovery needs the Google token; when permissions are missing, recoverUser makes
        // onRequestPermissionsResult start recovery in place of registration.
        if (authToken != null) {
            if (PermissionHelper.areAllGranted(this.requiredPermissions, this)) {
                startRecoveryVerification();
            } else {
                recoverUser = true;
                PermissionHelper.requestPermissions(requiredPermissions, this, this, false, true);
            }
        } else {
            Toast.makeText(this, R.string.no_valid_token, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning from a cancelled picker triggers onResume again, so the picker keeps
        // reopening, after the cancel toast, until an account is chosen.
        if (this.accountName == null) {
            startGoogleAccountPicker();
        }
    }

    private void startGoogleAccountPicker() {
        // Shows only accounts of type "com.google", and with alwaysPromptForAccount false; the
        // choice comes back as request 1000.
        Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
        startActivityForResult(intent, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("SplashActivity", "onActivityResult");

        // Every result is forwarded so the Facebook LoginButton's result reaches the
        // FacebookCallback registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Request codes: 1000 account picker, 2 login, 3 phone verification, 6 recovery phone
        // verification, 4 registration, 5 code verification, 8 profile picture. Results for 1001,
        // the Google Play services recovery code, are not handled here.
        if (requestCode == 1000) {
            // Receiving a result from the AccountPicker
            if (resultCode == RESULT_OK) {
                accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                // With the account name acquired, go get the auth token
                Log.d("SplashActivity", accountName);
                requestGoogleToken();
            } else if (resultCode == RESULT_CANCELED) {
                // The account picker dialog closed without selecting an account.
                // Notify users that they must pick an account to proceed.
                Toast.makeText(this, "Please Pick an Google Account", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == 2) {
            if (resultCode == RESULT_OK && data != null) {
                boolean success = data.getBooleanExtra("loginSuccess", false);
                if (success) {
                    Log.i("SplashActivity", "Login form reported login success!");
                    openMainActivity();
                }
            } else {
                Log.d("SplashActivity", "Login form aborted");
            }
        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK && data != null) {
                boolean accountExists = data.getBooleanExtra("accountExists", false);
                Log.i("SplashActivity", "Telephone verification activity reported success!");
                phoneNumber = data.getStringExtra("phoneNumber");
                authCode = data.getStringExtra("authCode");

                // Shows the returned number and code together in a long toast.
                if (this.authCode != null && this.authCode != "" && this.authCode.length() > 0)
                    Toast.makeText(this, this.phoneNumber + ": " + this.authCode, Toast.LENGTH_LONG).show();

                // A number with no account goes to code verification with the stored profile
                // fields as extras, answered as request 5. A number that already has an account
                // opens a dialog: yes starts recovery, and no does nothing.
                if (!accountExists) {
                    pendingRequest = 5;
                    Intent verificationIntent = new Intent(getApplicationContext(), CodeVerificationActivity.class);
                    verificationIntent.putExtra("phoneNumber", phoneNumber);
                    verificationIntent.putExtra("accountExists", data.getBooleanExtra("accountExists", false));
                    verificationIntent.putExtra("authCode", authCode);
                    verificationIntent.putExtra("displayName", displayName);
                    verificationIntent.putExtra("gender", gender);
                    verificationIntent.putExtra("birthdate", birthdate);
                    verificationIntent.putExtra("avatarPath", avatarPath);
                    verificationIntent.putExtra("facebookId", facebookId);
                    verificationIntent.putExtra("unlinkFile", unlinkFile);

                    startActivityForResult(verificationIntent, 5);
                } else {
                    new AlertDialog.Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.title_active_account)
                            .setMessage(R.string.message_active_account)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    startRecoveryVerification();
                                }

                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            }
        } else if (requestCode == 6) {
            // The recovery path always goes on to code verification and adds recoverUser true, so
            // the same screen can tell recovery apart from sign-up.
            if (resultCode == RESULT_OK && data != null) {
                Log.i("SplashActivity", "Telephone verification activity reported success!");
                phoneNumber = data.getStringExtra("phoneNumber");
                authCode = data.getStringExtra("authCode");

                if (authCode != null && authCode != "" && authCode.length() > 0)
                    Toast.makeText(this, phoneNumber + ": " + authCode, Toast.LENGTH_LONG).show();

                pendingRequest = 5;
                Intent verificationIntent = new Intent(getApplicationContext(), CodeVerificationActivity.class);
                verificationIntent.putExtra("phoneNumber", phoneNumber);
                verificationIntent.putExtra("accountExists", data.getBooleanExtra("accountExists", false));
                verificationIntent.putExtra("authCode", authCode);
                verificationIntent.putExtra("displayName", displayName);
                verificationIntent.putExtra("gender", gender);
                verificationIntent.putExtra("birthdate", birthdate);
                verificationIntent.putExtra("avatarPath", avatarPath);
                verificationIntent.putExtra("facebookId", facebookId);
                verificationIntent.putExtra("unlinkFile", unlinkFile);
                verificationIntent.putExtra("recoverUser", true);

                startActivityForResult(verificationIntent, 5);
            }
        } else if (requestCode == 4) {
            if (resultCode == RESULT_OK && data != null) {
                Log.i("SplashActivity", "Registration activity succeeded!");
                avatarPath = data.getStringExtra("avatarPath");
                displayName = data.getStringExtra("displayName");
                gender = data.getIntExtra("gender", 0);
                facebookId = data.getStringExtra("facebookId");
                // The birthdate is carried as a Serializable Date extra and cast back here, the
                // same way it is sent to code verification.
                birthdate = (Date) data.getSerializableExtra("birthdate");
                facebookFriends = data.getStringArrayListExtra("facebookFriends");
                unlinkFile = data.getBooleanExtra("unlinkFile", false);

                // Phone verification runs only with a Google token, which is passed along as the
                // "token" extra.
                if (authToken != null) {
                    pendingRequest = 3;
                    Intent verificationIntent = new Intent(getApplicationContext(), TelephoneVerificationActivity.class);
                    verificationIntent.putExtra("token", authToken);
                    startActivityForResult(verificationIntent, 3);
                } else {
                    Toast.makeText(this, R.string.no_valid_token, Toast.LENGTH_LONG).show();
                }
            } else {
                Log.i("SplashActivity", "Registration activity aborted!");
            }
        } else if (requestCode == 5) {
            if (resultCode == RESULT_OK && data != null) {
                Log.i("SplashActivity", "Code Verification activity succeeded!");
                accountCreationChooser = data.getIntExtra("accountCreationChooser", 0);

                // Chooser 3 opens the profile picture step, whose result is request 8; 1, 2 and 4
                // go straight to the main screen; the default 0 and other values are only logged.
                if (accountCreationChooser == 3) {
                    startActivityForResult(new Intent(getApplicationContext(), RegistrationProfilePictureActivity.class), 8);
                }

                else if (accountCreationChooser == 1
                        || accountCreationChooser == 2
                        || accountCreationChooser == 4) {
                    openMainActivity();
                } else {
                    Log.e("SplashActivity", "requestCode == ACTIVITY_CODE_VERIFICATION accountCreationChooser has not been set");
                }

            } else {
                Log.i("SplashActivity", "Code Verification activity aborted!");
            }
        } else if (requestCode == 8) {
            if (resultCode == RESULT_OK && data != null) {
                Log.i("SplashActivity", "RegistrationProfilePictureActivity succeeded!");
                openMainActivity();
            } else {
                Log.i("SplashActivity", "RegistrationProfilePictureActivity aborted!");
            }
        }
    }

    /**
     * The extra type 2 and request code 6 mark this as recovery, so its result is sent on to code
     * verification with recoverUser set.
     */
    private void startRecoveryVerification() {
        pendingRequest = 6;
        Intent verificationIntent = new Intent(getApplicationContext(), TelephoneVerificationActivity.class);
        verificationIntent.putExtra("type", 2);
        verificationIntent.putExtra("token", this.authToken);
        startActivityForResult(verificationIntent, 6);
    }

    /**
     * Callback from the ServiceLocator service layer: false starts phone verification as request 3
     * with the token, and true unregisters the stored facebookId, passing this activity again as
     * the callback.
     */
    @Override
    public void onDuplicateResult(Boolean result) {
        if (!result) {
            Intent verificationIntent = new Intent(getApplicationContext(), TelephoneVerificationActivity.class);
            verificationIntent.putExtra("token", authToken);
            startActivityForResult(verificationIntent, 3);
        } else {
            ServiceLocator.getInstance().unregister(this, this.facebookId, this);
        }
    }

    @Override
    public void onError(String token) {

    }

    /**
     * Ignores the token and phone number it receives and only opens the main screen.
     */
    @Override
    public void onLoginResult(String authToken, String phoneNumber) {
        openMainActivity();
    }

    /**
     * Without an account, the picker opens first, and its result calls this method again with
     * accountName set; the token fetch itself runs only when a network connection is reported.
     */
    private void requestGoogleToken() {
        if (accountName == null) {
            startGoogleAccountPicker();
        } else {
            if (isOnline()) {
                new TokenFetchTask(this, accountName, serverClientId).execute();
            } else {
                Toast.makeText(this, "Not Online", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * True only when there is an active network and it reports itself connected; a null
     * NetworkInfo means offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Called from TokenFetchTask's background thread, so the UI work is posted to the main thread.
     * Both handled cases use request code 1001, and exception types other than these two are
     * ignored.
     */
    public void handleAuthException(final Exception e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (e instanceof GooglePlayServicesAvailabilityException) {
                    // The Google Play services APK is old, disabled, or not present.
                    // Show a dialog created by Google Play services that allows
                    // the user to update the APK
                    int statusCode = ((GooglePlayServicesAvailabilityException) e).getConnectionStatusCode();
                    Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, SplashActivity.this, 1001);
                    dialog.show();
                } else if (e instanceof UserRecoverableAuthException) {
                    // Unable to authenicate, such as when the user has not yet granted
                    // the app access to the account, but the user can fix this.
                    // Forward the user to an activity in Google Play services.
                    Intent intent = ((UserRecoverableAuthException) e).getIntent();
                    startActivityForResult(intent, 1001);
                }
            }
        });
    }

    /**
     * Fetches the Google token for the given account and scope in the background. Without Google
     * login it stores the token in the activity's authToken; with Google login it sends the token
     * as a Bearer header to the people endpoint and passes the JSON body to handleProfile as
     * source 1.
     */
    public class TokenFetchTask extends AsyncTask<Void, Void, Void> {
        Activity activity;
        String scope;
        String accountName;
        HttpURLConnection connection = null;

        TokenFetchTask(Activity activity, String accountName, String scope) {
            this.activity = activity;
            this.scope = scope;
            this.accountName = accountName;
        }

        @Override
        protected Void doInBackground(Void... args) {
            try {
                if (!useGoogleLogin) {
                    authToken = fetchToken();
                } else {
                    String token = fetchToken();
                    URL url = new URL("https://www.googleapis.com/plus/v1/people/me");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("Authorization", "Bearer " + token);

                    // Reads the whole response body as UTF-8 text; an empty body skips profile
                    // handling.
                    String text = CharStreams.toString(new InputStreamReader(connection.getInputStream(), Charsets.UTF_8));

                    if (!TextUtils.isEmpty(text)) {
                        // handleProfile shows toasts, asks for permissions and starts a task, so it
                        // runs on the UI thread, with source 1.
                        final JSONObject profile = new JSONObject(text);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    handleProfile(profile, 1);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }
            } catch (IOException e) {
                // The fetchToken() method handles Google-specific exceptions,
                // so this indicates something went wrong at a higher level.
                // Examples are a network issue, or no Internet connection.

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The Void result is always null, and no onPostExecute is defined, so all effects come
            // from the field writes and the posted runnable.
            return null;
        }

        /**
         * Gets an authentication token from Google and handles any
         * GoogleAuthException that may occur.
         */
        protected String fetchToken() throws IOException {
            // Returns null on any GoogleAuthException; a recoverable one also shows recovery UI
            // through handleAuthException, while IOException is passed up to doInBackground.
            try {
                return GoogleAuthUtil.getToken(activity, accountName, scope);
            } catch (UserRecoverableAuthException userRecoverableException) {
                // Let the user recover through UI shown by the activity.
                handleAuthException(userRecoverableException);
            } catch (GoogleAuthException fatalException) {
                // Some other type of unrecoverable exception has occurred.
            }
            return null;
        }

    }

    /**
     * Stores the profile and source statically before anything else, so a permission prompt raised
     * at the end can be followed by a replay from onRequestPermissionsResult. Source 0 reads
     * Facebook fields (name, picture.data.url, birthday as MM/dd/yyyy); any other source reads
     * Google fields (name.familyName + " " + name.givenName, image.url, birthday as yyyy-MM-dd). A
     * missing key throws JSONException and a birthday in another format throws ParseException,
     * which leaves the fields partly filled.
     */
    public void handleProfile(JSONObject object, int profileSource) throws IOException, ParseException, JSONException {
        SplashActivity.savedProfile = object;
        SplashActivity.profileSource = profileSource;

        if (PermissionHelper.areAllGranted(requiredPermissions, this)) {

            // The "id" value lands in facebookId for both sources, so a Google profile id is also
            // registered under this field.
            facebookId = object.getString("id");
            SimpleDateFormat inputDateFormat;

            if (profileSource == 0) {
                displayName = object.getString("name");
                String pictureUrl = ((JSONObject) object.get("picture")).getJSONObject("data").getString("url");
                avatarPath = pictureUrl;
                inputDateFormat = new SimpleDateFormat("MM/dd/yyyy");
            } else {
                displayName = object.getJSONObject("name").getString("familyName");
                displayName += " " + object.getJSONObject("name").getString("givenName");
                String pictureUrl = object.getJSONObject("image").getString("url");
                avatarPath = pictureUrl;
                inputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            }

            // Any gender string other than "male", including "female", gives 2.
            gender = object.getString("gender").equals("male") ? 1 : 2;
            birthdate = inputDateFormat.parse(object.getString("birthday"));

            // Building the URL first means a malformed avatar address throws
            // MalformedURLException, an IOException, before any download or registration.
            URL updateProfileUrl = new URL(avatarPath);

            // When PermissionHelper reports code 14 granted, the picture is copied in the
            // background to a new temp jpg, and avatarPath points to that local file at once while
            // the copy continues. Otherwise avatarPath stays the remote URL.
            if (PermissionHelper.isPermissionGranted(14, this)) {
                // Permission granted (already or successfully)

                File f = Utils.createTempUploadFile(getApplicationContext(), "jpg");
                PictureTarget target = new PictureTarget(updateProfileUrl, f);
                new downloadURLPicture().execute(new PictureTarget[]{target});
                avatarPath = f.getAbsolutePath();
            }
            unlinkFile = true;

            Log.d("Fields:", displayName + "   " + gender + "     " + birthdate.toString() + "    " + avatarPath);

            // With a token, the id is registered through ServiceLocator, with this activity as the
            // callback that receives onDuplicateResult.
            if (authToken != null) {
                pendingRequest = 3;

                ServiceLocator.getInstance().register(this, this.facebookId, this);
            } else {
                try {
                    Toast.makeText(this, R.string.no_valid_token, Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            // Unlike the other requests, the final flag is false here; once the permissions are
            // granted, the saved profile is replayed only if pendingRequest is still 7.
            PermissionHelper.requestPermissions(requiredPermissions, this, this, false, false);
        }
    }

    /**
     * Starts the main screen and a service built by Utils with code 0, then finishes so Back does
     * not return to this screen.
     */
    private void openMainActivity() {
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        startService(Utils.createServiceIntent(getApplicationContext(), 0, null));
        finish();
    }

    /**
     * Pairs a source URL with the local file it is copied into, for downloadURLPicture.
     */
    private class PictureTarget {
        URL url;
        File file;

        PictureTarget(URL url, File file) {
            this.url = url;
            this.file = file;
        }
    }

    /**
     * Copies only the first target given; any failure is kept in error and never reported, and the
     * task result is always null.
     */
    class downloadURLPicture extends android.os.AsyncTask {

        private Exception error;

        @Override
        protected Object doInBackground(Object[] params) {

            return downloadPicture((PictureTarget[]) params);
        }

        protected String downloadPicture(PictureTarget... params) {
            try {
                FileUtils.copyURLToFile(params[0].url, params[0].file);
            } catch (Exception e) {
                this.error = e;
            }
            return null;
        }
    }
}
