package at.g4g.shakeit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import at.g4g.shakeit.events.TaskResult;
import at.g4g.shakeit.util.Utils;

import de.greenrobot.event.EventBus;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The code step after TelephoneVerificationActivity: the user confirms the code from the SMS
 * (filled in when the SMS was caught) and the service checks it with the extras it was started
 * with. A new account is created by task 44, an existing one recovered by task 77 ("recoverUser")
 * and a changed number confirmed by task 88 ("changeNumber"). On success it returns RESULT_OK
 * with "accountCreationChooser": 1 recovered, 2 created from a Facebook profile, 3 created
 * without an avatar (the profile picture step follows), 4 created with an avatar.
 */
public class CodeVerificationActivity extends Activity {

    private static final String TAG = "CodeVerificationActivity";

    EditText codeInput = null;
    Button verifyButton = null;
    int taskId;
    int accountCreationChooser = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_code_verification);

        Intent intent = getIntent();
        codeInput = (EditText) findViewById(R.id.txtVerificationCode);
        verifyButton = (Button) findViewById(R.id.btnVerifyCode);
        ((TextView) findViewById(R.id.tvPhoneNumber)).setText(intent.getStringExtra("phoneNumber"));
        codeInput.setText(intent.getStringExtra("authCode"));

        if (intent.getBooleanExtra("changeNumber", false)) {
            taskId = 88;
        } else if (intent.getBooleanExtra("recoverUser", false)) {
            taskId = 77;
            accountCreationChooser = 1;
        } else {
            taskId = 44;
            if (intent.getStringExtra("facebookId") != null) {
                accountCreationChooser = 2;
            } else {
                accountCreationChooser = intent.getStringExtra("avatarPath") == null ? 3 : 4;
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    public void onBtnVerifyCode(View view) {
        String code = codeInput.getText().toString().trim();
        if (code.length() == 0) {
            codeInput.setError(Html.fromHtml("<font color='red'>" + getString(R.string.tv_required_field)));
            return;
        }
        verifyButton.setEnabled(false);
        Bundle bundle = new Bundle(getIntent().getExtras());
        bundle.putString("authCode", code);
        Log.d(TAG, "verifying the code with task " + taskId);
        startService(Utils.createServiceIntent(this, taskId, bundle));
    }

    /**
     * Event bus handler receiving the result of the verification task.
     */
    public void onEventMainThread(TaskResult result) {
        if (result.getCount() != taskId) {
            return;
        }
        if (result.isActive() && result.getError() == null) {
            Intent data = new Intent();
            data.putExtra("phoneNumber", getIntent().getStringExtra("phoneNumber"));
            data.putExtra("accountCreationChooser", accountCreationChooser);
            setResult(RESULT_OK, data);
            finish();
        } else {
            Toast.makeText(getApplicationContext(), R.string.code_verification_failed, Toast.LENGTH_LONG).show();
            verifyButton.setEnabled(true);
        }
    }
}
