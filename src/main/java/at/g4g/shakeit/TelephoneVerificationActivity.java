/*
 * Collects a phone number, has a background service send a verification SMS, and finishes with the
 * number, and the code if it arrives, as the activity result. onCreate sets up the form for the
 * mode in type: 1 changes a number using the old one, 2 recovers an account with a token, and any
 * other value registers with a token. The send button validates input, runs a local challenge
 * task, then starts the service with request 45, 87 or 90; the reply returns through the event bus
 * to onEventMainThread. Between onResume and onPause the activity listens for incoming SMS; a
 * matching message, or a 10-second timer after a successful send, ends it with RESULT_OK.
 */
package at.g4g.shakeit;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import at.g4g.shakeit.events.TaskResult;
import at.g4g.shakeit.util.Utils;
import at.g4g.shakeit.util.ViewFactory;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Let the user enter a phone number and wait for the SMS with the authentication code.
 */
public class TelephoneVerificationActivity extends Activity {

    //button in GUI
    Button sendSmsButton = null;

    //texfields in GUI
    EditText authCodeInput = null;
    /**
     * Assigned only in mode 1 and read only in mode 1, so it stays null in the other modes.
     */
    EditText oldPhoneNumberInput = null;

    //data
    String authCode;

    //data
    String oldPhoneNumber;
    String placeholderText = null;
    /**
     * E.164 form of the number that passed validation; it goes into the service bundle and into
     * every result intent.
     */
    String phoneNumber = null;

    /**
     * Mode from the launching intent's "type" extra; it picks the visible fields, the request code
     * sent to the service and whether results carry accountExists.
     */
    int type = 0;

    /**
     * Read from the intent only outside mode 1 and passed unchanged with the SMS request.
     */
    String token;
    /**
     * Loaded from resources in onCreate and handed together with the flag and number arrays to
     * CountryFlagAdapter; countryCodes is also searched to preselect the SIM's country.
     */
    String[] countryCodes;
    int[] countryFlags;
    String[] countryNumbers;
    ScrollView scrollView;
    Spinner countrySpinner;

    //logging tag
    private static final String TAG = "TelephoneVerificationActivity";
    /**
     * Starts as the SIM region, or "AT" when none is found, and is then replaced by the text of
     * whichever spinner item gets selected.
     */
    String countryId = "";
    private ProgressBar progressBar = null;

    //flags
    private boolean accountExists = false;
    /**
     * Set once the service answers any of the three requests; until then finishWithAuthCode does
     * nothing, so an SMS arriving early only stores its code.
     */
    private boolean codeSent = false;
    /**
     * Lets onEventMainThread finish at once when the SMS came in before the service's success
     * reply.
     */
    private boolean smsReceived = false;
    /**
     * Created only after a successful send; it calls finishWithResult after 10 seconds unless an
     * incoming SMS or onPause cancels it first.
     */
    Timer timer;
    //Broadcast receiver for the event that SMS message is received
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                Log.d(TAG + ".SMSReceiver", "SMS received: " + intent.toString());

                Bundle extras = intent.getExtras();
                if (extras == null) {
                    Log.e(TAG + ".SMSReceiver", "SMS received: no extras");
                } else {
                    // the timer only exists once the server confirmed sending the SMS
                    if (timer != null) {
                        timer.cancel();
                    }
                    // The "pdus" extra holds one raw PDU per message part; each is decoded and
                    // checked on its own.
                    Object[] pdu_Objs = (Object[]) extras.get("pdus");
                    SmsMessage messages[] = new SmsMessage[pdu_Objs.length];
                    for (int i = 0; i < pdu_Objs.length; i++) {
                        messages[i] = SmsMessage.createFromPdu((byte[]) pdu_Objs[i]);
                        String sender = messages[i].getOriginatingAddress();
                        String message = messages[i].getMessageBody().toString();

                        // The body must be exactly the fixed prefix followed by the code; group 1
                        // is everything after the colon with no trimming, so a space after the
                        // colon stays in the code.
                        Pattern p = Pattern.compile("^ShakeIt authentication code:(.*)$");
                        Matcher m = p.matcher(message);
                        if (m.find()) {
                            String authCode = m.group(1);
                            Log.d(TAG + ".SMSReceiver", "ShakeIt authentication code received! Code = " + authCode);

                            // Stops this ordered broadcast reaching lower-priority receivers; the
                            // priority of 999 set in onResume places this receiver ahead of them.
                            abortBroadcast();
                            TelephoneVerificationActivity.this.authCode = authCode;
                            smsReceived = true;
                            // If the service has not answered yet, codeSent is false and this
                            // returns without finishing; onEventMainThread then finishes using the
                            // stored authCode.
                            finishWithAuthCode(authCode);
                        }
                    }
                }
            }
        }
    };

    //////////////////////////////////////
    // Android Activity Methods
    //////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        setContentView(R.layout.activity_telephone_verification);
        String phoneFromSim;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing extra gives 0, the registration mode.
            type = extras.getInt("type", 0);
        } else {
            type = 0;
        }

        Resources res = getResources();
        sendSmsButton = (Button) findViewById(R.id.btnSendSMS);
        authCodeInput = (EditText) findViewById(R.id.txtAuthCode);
        countrySpinner = (Spinner) findViewById(R.id.spnCountryList);
        countryNumbers = res.getStringArray(R.array.country_number);
        countryCodes = res.getStringArray(R.array.CountryCodes);
        countryFlags = res.getIntArray(R.array.CountryFlags);
        // Mode 1 hides the explanatory header and body and keeps the old-number field; modes 2 and
        // 0 hide the old-number label and field.
        if (type == 1) {
            //Change phone number

            findViewById(R.id.tvHeader).setVisibility(View.GONE);
            findViewById(R.id.tvBody).setVisibility(View.GONE);
            oldPhoneNumberInput = (EditText) findViewById(R.id.txtOldPhoneNumber);

        } else if (type == 2) {
            //recover
            token = getIntent().getStringExtra("token");
            findViewById(R.id.tvOldPhoneNumber).setVisibility(View.GONE);
            findViewById(R.id.txtOldPhoneNumber).setVisibility(View.GONE);
            TextView textView = ((TextView) findViewById(R.id.tvHeader));
            textView.setText(getResources().getString(R.string.recover_account));
        } else {
            token = getIntent().getStringExtra("token");

            findViewById(R.id.tvOldPhoneNumber).setVisibility(View.GONE);
            findViewById(R.id.txtOldPhoneNumber).setVisibility(View.GONE);
        }
        CountryFlagAdapter countryAdapter = new CountryFlagAdapter(this, R.layout.spinner_country_list_item, countryCodes, countryFlags, countryNumbers);
        countryAdapter.setDropDownViewResource(R.layout.spinner_dropdown_country_list_item);
        countrySpinner.setAdapter(countryAdapter);
        countrySpinner.setOnItemSelectedListener(new CountrySelectedListener());

        // The SIM number, when one is available, is prefilled into the phone field, authCodeInput.
        phoneFromSim = Utils.getPhoneNumber(this);
        countryId = Utils.getSimRegion(this);
        if (countryId == null || countryId.equals(""))
            countryId = "AT";

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });
        // The SIM region is used as a regular expression against countryCodes; with "AT" only an
        // entry that is exactly "AT" matches, and the first such index is selected.
        countrySpinner.setSelection(getMatchingIndexes(Arrays.asList(countryCodes), countryId));

        authCodeInput.setText(phoneFromSim);


        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onResume() {

        //register broadcast receiver for the event that the SMS with the code is received
        EventBus.getDefault().register(this);
        Log.d(TAG, "registered serviceBroadcastReceiver");
        IntentFilter smsIntentFilter = new IntentFilter();
        smsIntentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // A high priority puts this receiver early in the ordered SMS broadcast, which is what
        // lets abortBroadcast stop later receivers.
        smsIntentFilter.setPriority(999);
        // Registered here and unregistered in onPause, so SMS and service events are only handled
        // while the activity is in the foreground.
        this.registerReceiver(smsReceiver, smsIntentFilter);
        Log.d(TAG, "onResume: registered SMS broadcast receiver");
        super.onResume();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    protected void onPause() {
        //unregister SMS broadcast receiver
        unregisterReceiver(smsReceiver);
        Log.d(TAG, "onPause: unregistered SMS broadcast receiver");

        //unregister the event broadcast receiver
        EventBus.getDefault().unregister(this);
        Log.d(TAG, "onPause: unregistered serviceBroadcastReceiver");

        // Cancelling here stops the 10-second timeout from finishing the activity while it is
        // paused; a new timer is created only by another successful service reply.
        if (timer != null) {
            timer.cancel();
            Log.d(TAG, "onPause: Timer cancelled");
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.telephone_verification, menu);
        // The inflated menu is cleared straight away, so the action bar shows no items; the title
        // and home icon changes sit in finally so they apply even if clearing throws.
        try {
            menu.clear();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally {
            this.setTitle("");
            this.getActionBar().setDisplayShowHomeEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        int id = item.getItemId();

        if (id == R.id.action_settings) {return true;}
        return super.onOptionsItemSelected(item);
    }

    /**
     * Validate the phone number and return it formatted, or null if it is invalid.
     */
    private String validatePhoneNumber(String phoneNumber, EditText input) {

        // Clears the previous error so only the outcome of this check is shown.
        input.setError(null);
        //validate phoneNumber
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

        Phonenumber.PhoneNumber phNumber = null;
        try {
            // The region used to parse comes from Utils.getPhoneRegion for this number; a parse
            // failure leaves phNumber null, which is treated as invalid.
            phNumber = phoneUtil.parse(phoneNumber, Utils.getPhoneRegion(phoneNumber, this));
        } catch (NumberParseException ex) {
            Log.e("Debug", "NumberParseException was thrown: " + ex.toString());
        }
        // A number that could not be parsed is invalid (isValidNumber does not take null).
        boolean isValid = phNumber != null && phoneUtil.isValidNumber(phNumber);

        // The button stays disabled on success; every failure path below turns it back on, and
        // later failures in handleChallenge or onEventMainThread do the same.
        sendSmsButton.setEnabled(false);

        // The empty check reads the field itself, not the phoneNumber argument, which the caller
        // has already passed through formatting.
        if (input.getText().length() == 0) {
            input.setError(Html.fromHtml("<font color='red'>" + getString(R.string.tv_required_field)));
            Toast.makeText(getApplicationContext(), R.string.error_requiredFields, Toast.LENGTH_LONG).show();
            sendSmsButton.setEnabled(true);
        } else if (!isValid) {
            input.setError(Html.fromHtml("<font color='red'>" + getString(R.string.tv_phone_error)));
            sendSmsButton.setEnabled(true);
        } else {

            // Formatting runs again on the already formatted argument, and the result becomes the
            // caller's phoneNumber or oldPhoneNumber.
            return Utils.formatPhoneNumberE164(phoneNumber, this);

        }
        return null;
    }

    private void requestChallenge() {
        class ChallengeAsyncTask extends AsyncTask<Void, Void, Pair<byte[], byte[]>> {

            @Override
            protected Pair<byte[], byte[]> doInBackground(Void... params) {
                // The challenge and response are built from fixed literals, so this task returns a
                // non-null pair and handleChallenge takes its first branch.
                byte[] challenge = "Sers".getBytes();
                byte[] response = null;

                if (challenge != null) {
                    response = "Hallo".getBytes();
                    Pair<byte[], byte[]> challengeAndResponse =
                            new Pair<byte[], byte[]>(challenge, response);
                    return challengeAndResponse;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Pair<byte[], byte[]> newChallengeAndResponse) {
                // onPostExecute runs on the main thread, so handleChallenge may touch views and
                // start the service.
                handleChallenge(newChallengeAndResponse);
            }
        }

        new ChallengeAsyncTask().execute();
    }

    private void handleChallenge(Pair<byte[], byte[]> newChallengeAndResponse) {
        if (newChallengeAndResponse != null) {
            // Mode 1 ignores the challenge pair and sends the change-number request with both
            // numbers.
            if (type == 1) {
                sendChangeNumberRequest();
            } else {
                sendSmsRequest(newChallengeAndResponse.first, newChallengeAndResponse.second);
            }
        } else {
            Log.e(TAG + ".ChallengeAsyncTask", "requesting a challenge from the server failed!");
            Toast.makeText(getApplicationContext(), R.string.tv_error, Toast.LENGTH_LONG).show();
            sendSmsButton.setEnabled(true);
        }
    }

    public void onBtnSendSMS(View v) {
        // In mode 1 the old number is checked only when the new one is valid, so one press shows
        // at most one field error; the challenge is requested only when both pass.
        if (type == 1) {
            phoneNumber = validatePhoneNumber(Utils.formatPhoneNumberE164(authCodeInput.getText().toString(), this), authCodeInput);
            if (phoneNumber != null) {
                oldPhoneNumber = validatePhoneNumber(Utils.formatPhoneNumberE164(oldPhoneNumberInput.getText().toString(), this), oldPhoneNumberInput);
                if (oldPhoneNumber != null) {
                    requestChallenge();
                }
            }
        } else {
            phoneNumber = validatePhoneNumber(Utils.formatPhoneNumberE164(authCodeInput.getText().toString(), this), authCodeInput);
            if (phoneNumber != null) {
                requestChallenge();
            }
        }
    }

    /**
     * Send the challenge and response to the server and request an SMS message
     * with the code.
     */
    private void sendSmsRequest(byte[] challenge, byte[] response) {
        // Create SMS request event
        Bundle bundle = new Bundle();
        // These keys are what the service receives for registration and recovery;
        // sendChangeNumberRequest uses different keys and sends no challenge or token.
        bundle.putByteArray("challenge", challenge);
        bundle.putByteArray("response", response);
        bundle.putString("phoneNumber", phoneNumber);
        bundle.putString("token", token);

        Log.d("TelephoneVerificationActivity", "sending SMS request with phone Number " + phoneNumber);
        // Recovery uses request 90 and registration 45; onEventMainThread matches the same numbers
        // in the reply.
        if (type == 2) {
            startService(Utils.createServiceIntent(this, 90, bundle));
        } else {
            startService(Utils.createServiceIntent(this, 45, bundle));
        }
    }

    private void sendChangeNumberRequest() {
        // Create Change number request event
        Bundle bundle = new Bundle();
        bundle.putString("telephoneNumber", phoneNumber);
        bundle.putString("oldTelephoneNumber", oldPhoneNumber);

        Log.d("TelephoneVerificationActivity", "sending SMS request with phone Number " + phoneNumber);
        startService(Utils.createServiceIntent(this, 87, bundle));
    }

    /**
     * Event bus handler receiving the results of the service requests.
     */
    public void onEventMainThread(TaskResult result) {
        Log.d("TelephoneVerificationActivity", "serviceBroadcastReceiver: onReceive()");
        {
            // results of the SMS request, the recover request and the change number request
            if ((result.getCount() == 45) || (result.getCount() == 87) || (result.getCount() == 90)) {
                // Set even when sending failed; both failure branches below finish the activity
                // anyway.
                codeSent = true;
                // The service reports success through isActive.
                boolean sendingSuccess = Boolean.valueOf(result.isActive());
                if (sendingSuccess) {
                    Log.i(TAG, "SMS has been sent");
                    final TimerTask task = new TimerTask() {
                        public void run() {
                            //registration is finished
                            TelephoneVerificationActivity.this.finishWithResult();
                        }
                    };
                    View loadingView = ViewFactory.createLoadingView(this, getResources().getString(R.string.registration_running));
                    // The timer runs on its own daemon thread, so finishWithResult is called from
                    // that thread rather than the main thread.
                    timer = new Timer(true);
                    timer.schedule(task, 10 * 1000);
                    // Replacing the content view removes the form, leaving only the loading view
                    // until the activity finishes.
                    setContentView(loadingView);
                } else {
                    // On failure, recovery ends with RESULT_CANCELED; the other modes end with
                    // RESULT_OK, accountExists true and no code.
                    if (type == 2) {
                        Toast.makeText(getApplicationContext(), R.string.toast_not_existing_number, Toast.LENGTH_LONG).show();
                        setResult(RESULT_CANCELED);
                        finish();
                    } else {
                        // server says the account exists already: finish the activity
                        accountExists = true;
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("phoneNumber", phoneNumber);
                        returnIntent.putExtra("accountExists", accountExists);
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    }
                }

                // Covers an SMS that came before this reply: the receiver stored the code while
                // codeSent was false, so it is sent back here and the fresh timer is cancelled.
                if (smsReceived && sendingSuccess) {
                    timer.cancel();
                    finishWithAuthCode(authCode);
                }
            } else {
                Log.e(TAG, "starting account creation (triggering SMS verification code) from the server failed!");
                Toast.makeText(getApplicationContext(), R.string.tv_error, Toast.LENGTH_LONG).show();
                sendSmsButton.setEnabled(true);
            }
        }
    }

    private void finishWithAuthCode(String token) {
        // Outside mode 1 the result also carries accountExists; mode 1 results hold only the
        // number and the code.
        if (codeSent) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("phoneNumber", phoneNumber);
            // The argument is put under "authCode"; both callers pass the code taken from the SMS.
            returnIntent.putExtra("authCode", token);
            if (type != 1) {
                returnIntent.putExtra("accountExists", accountExists);
            }
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

    private void finishWithResult() {
        // Used when the 10-second timer runs out, so the result holds the number but no "authCode"
        // extra.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("phoneNumber", phoneNumber);
        if (type != 1) {
            returnIntent.putExtra("accountExists", accountExists);
        }
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    // Returns the country code matching the selected country id, or an empty string
    public String GetCountryZipCode() {
        String CountryID = "";
        String CountryZipCode = "";
        CountryID = countryId;
        Log.e("Debug", "countryID  " + CountryID);

        String[] code = getResources().getStringArray(R.array.CountryCodes);

        for (int i = 0; i < code.length; i++) {

             // Both sides are trimmed, so padding in the resource entries does not prevent a
             // match; the entry is returned as stored, padding included, and no match leaves the
             // empty string.
             if (code[i].trim().equals(CountryID.trim())) {
                CountryZipCode = code[i];
                 break;
            }
        }
        return CountryZipCode;
    }

    /**
     * Treats the second argument as a regular expression that must match a whole element, collects
     * every matching index and returns the first. At least one element must match, since get(0) on
     * an empty list throws IndexOutOfBoundsException.
     */
    public int getMatchingIndexes(List list, String regex) {

        ListIterator listIterator = list.listIterator();
        List results = new ArrayList();
        int index = 0;
        while (listIterator.hasNext()) {
            index = listIterator.nextIndex();
            String element = ((String) listIterator.next());
            if (Pattern.matches(regex, element)) {
                results.add(Integer.valueOf(index));
            }
        }
        return (int) results.get(0);
    }

    public class CountrySelectedListener implements Spinner.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long row) {
            // countryId becomes whatever the adapter's item at this position returns from
            // toString, replacing the SIM region set in onCreate.
            String text = parent.getItemAtPosition(position).toString();
            countryId = text;
            Log.e("Debug", "onItem Selected " + countryId);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}
