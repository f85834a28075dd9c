/*
 * Collects registration data (display name, birthdate, gender, terms acceptance and an optional
 * avatar) and returns it to the calling activity through setResult. The name is prefilled from the
 * device owner's profile contact, and the birthdate comes from a date picker whose callback,
 * onDateSet, also runs the age check. onBtnContinue combines three validity flags and, only when
 * all of them hold, packs the values into a result intent and finishes. The avatar is set by the
 * image picker answered in onActivityResult, and downloadImageTask can also store a fetched bitmap
 * as a temporary JPEG. unlinkFile records whether mAvatar is such a temporary file, which may then
 * be deleted when it is replaced or when the user backs out.
 */
package at.g4g.shakeit;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import at.g4g.shakeit.util.PermissionHelper;
import at.g4g.shakeit.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements OnDateSetListener so the date picker fragment reports the chosen date back to
 * onDateSet.
 */
public class RegistrationActivity extends Activity implements DatePickerDialog.OnDateSetListener, Serializable {

    /**
     * Copied into the result intent as they stand, so the receiver gets null when they are unset.
     */
    String facebookId = null;
    ArrayList <String> facebookFriendIds = null;

    EditText txtDisplayName = null;
    EditText txtBirthdate = null;
    /**
     * Picked date as an instant at midnight UTC; null until onDateSet runs, which also writes the
     * formatted text into txtBirthdate's hint.
     */
    Date birthdate = null;
    Button btnContinueRegistration = null;
    RadioButton rdMale = null;
    RadioButton rdFemale = null;

    TextView txtAGB = null;
    CheckBox chbAGB = null;

    // Imageload
    ImageButton imgAvatar = null;
    ImageView imgUpload = null;
    TextView txtUploadPicture = null;
    File mAvatar = null;
    /**
     * True while mAvatar is absent or is a temporary file created here; it goes false once a
     * picker path is adopted, so the user's own image is not deleted. It is also passed on in the
     * result.
     */
    boolean unlinkFile = true;
    /**
     * The name and terms flags are recomputed on each continue press; the birthday flag is set
     * true only by onDateSet, and a press without a date sets it false.
     */
    boolean formValidName = false;
    boolean formValidBirthday = false;
    boolean formValidAGB = false;

    /**
     * Both storage permissions must be granted before the image picker is opened.
     */
    private ArrayList<String> mPermissionsFiles = new ArrayList<>(Arrays.asList(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE));

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().setTitle(getResources().getString(R.string.welcometoshakeit));

        setContentView(R.layout.activity_registration);

        btnContinueRegistration = (Button) findViewById(R.id.btnContinueRegistration);

        txtDisplayName = (EditText) findViewById(R.id.txtDisplayName);
        txtAGB = (TextView) findViewById(R.id.txtAGB);

        txtBirthdate = (EditText) findViewById(R.id.txtBirthdate);
        // Focusing the field opens the picker just as a tap does, so focus navigation also shows
        // the dialog.
        txtBirthdate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    txtBirthdate.performClick();
            }
        });
        txtBirthdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first open shows the picker at its default date; later opens start at the
                // saved birthdate, split into year, zero-based month and day.
                if(birthdate == null){
                    DialogFragment datePickerFragment = Utils.DatePickerFragment.newInstance(RegistrationActivity.this);
                    datePickerFragment.show(getFragmentManager(), "datePicker");
                } else {
                    Calendar c = Calendar.getInstance();
                    c.setTime(birthdate);
                    int dd = c.get(Calendar.DAY_OF_MONTH);
                    DialogFragment datePickerFragment = Utils.DatePickerFragment.newInstance(c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH),RegistrationActivity.this);
                    datePickerFragment.show(getFragmentManager(), "datePicker");
                }
            }
        });

        rdMale = (RadioButton) findViewById(R.id.rdGenderMale);
        rdFemale = (RadioButton) findViewById(R.id.rdGenderFemale);

        imgAvatar = (ImageButton) findViewById(R.id.imgAvatar);

        chbAGB = (CheckBox)findViewById(R.id.chbAGB);

        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            Log.e("RegistrationActivity", "RegistrationActivity - Intent != null");
        }

        // The device owner's profile in the contacts provider exists only from API 14 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Prefills the name from the device owner's profile contact, but only when contacts may
            // be read and the query returns exactly one row with a non-null display_name.
            if((txtDisplayName.getText().toString()).equals("")
                    && PermissionHelper.isPermissionGranted(Manifest.permission.READ_CONTACTS, this)) {

                Cursor c = this.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                        null, null, null, null);
                // Without a cursor the prefill is skipped; this is the end of onCreate, so nothing
                // else is lost.
                if (c == null)
                    return;

                int count = c.getCount();
                String[] columnNames = c.getColumnNames();
                c.moveToFirst();
                int position = c.getPosition();
                // The count check rejects zero or several profile rows, and the position check
                // confirms that moveToFirst placed the cursor on the single row.
                if (count == 1 && position == 0) {
                    for (int i = 0; i < columnNames.length; i++) {
                        String columnName = columnNames[i];
                        // Column names are matched ignoring case, and only the first match is
                        // read.
                        if (columnName.equalsIgnoreCase("display_name")) {
                            String value = c.getString(c.getColumnIndex(columnName));
                            if(value != null)
                            {
                                txtDisplayName.setText(value);
                            }
                            break;
                        }
                    }

                }
                // Reached on every path after the null check, so the cursor is always closed once
                // it exists.
                c.close();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Calligraphy library apply its fonts to the views this
        // activity inflates.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    @SuppressWarnings("unused")
    public void agbClick(View view){
        // Shows the settings_impressum text under the app name; OK only dismisses the dialog, and
        // nothing here touches the checkbox or the form flags.
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.app_name).setMessage(R.string.settings_impressum).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog d = b.create();
        d.show();


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one onImgAvatar uses to start the picker; any other code is only
        // logged.
        switch ( requestCode){
            case 1:
                if (resultCode==RESULT_OK && data != null) {
                    Log.e("RegistrationActivity", "RegistrationActivity - resultCode == RESULT_OK && data != null");
                    // Only the first returned path is used, since the picker is started with
                    // singleChoice set.
                    String avatarPath = data.getStringArrayListExtra("paths").get(0);
                    if(avatarPath != null){
                        Log.e("RegistrationActivity", "RegistrationActivity - avatarPath != null");
                        // A previous avatar is deleted only while unlinkFile marks it as
                        // temporary. unlinkFile then goes false, so this activity never deletes
                        // the newly picked file.
                        if(mAvatar != null && unlinkFile)
                            mAvatar.delete();
                        mAvatar = new File(avatarPath);
                        imgAvatar.setBackgroundColor(getResources().getColor(R.color.transparent));
                        // decodeFile gives null for an unreadable image, which leaves the button
                        // without a picture.
                        imgAvatar.setImageBitmap(BitmapFactory.decodeFile(mAvatar.getAbsolutePath()));
                        unlinkFile = false;
                    }
                } else if (resultCode != RESULT_OK){
                    Log.e("RegistrationActivity", "RegistrationActivity - resultCode != RESULT_OK");
                } else if (data == null ){
                    Log.e("RegistrationActivity", "RegistrationActivity - data is null");
                } else {
                    Log.e("RegistrationActivity", "RegistrationActivity - Something as of yet undefined happened");
                }
                break;
            default:
                Log.e("RegistrationActivity", "RegistrationActivity - resultCode == " + resultCode);
        }
    }

    public void onImgAvatar(View view) {
        // Without both storage permissions, this tap only starts the permission request and does
        // not open the picker.
        if (PermissionHelper.areAllGranted(mPermissionsFiles, this)) {
            Intent pickImage = new Intent(this, ImagePickerActivity.class);
            pickImage.putExtra("singleChoice", true);
            pickImage.putExtra("requestType", 1);
            startActivityForResult(pickImage, 1);
        } else {
            PermissionHelper.requestPermissions(mPermissionsFiles, this, this, false, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.registration, menu);
        // The menu is cleared right after inflation, so the action bar shows no items; the title
        // is emptied and the home icon hidden either way.
        try{
            menu.clear();

        }catch(Exception e){
            e.printStackTrace();
        }finally{
            setTitle("");
            getActionBar().setDisplayShowHomeEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        if (item.getItemId() == R.id.action_settings) {
            // Settings is consumed without any action; other items fall through to the default
            // handling.
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed normally finishes the activity. The isFinishing check ensures the
        // temporary avatar is deleted only when the screen really closes without a result.
        super.onBackPressed();
        if(isFinishing()) {
            if(unlinkFile && mAvatar != null) {
                Log.i("RegistrationActivity", "onBackPressed(): delete" + mAvatar.getAbsolutePath());
                mAvatar.delete();
            }
        }
    }

    @SuppressWarnings("unused")
    public void onBtnContinue(View view) {

        // reset form error msgs
        txtDisplayName.setError(null);

        // validate nick name
        if (txtDisplayName.getText().length() == 0) {
            txtDisplayName.setError(Html.fromHtml("<font color='red'>" + getString(R.string.reg_field_required)));
            formValidName = false;
        } else {
            formValidName = true;
        }

        // The hint holds the formatted date written in onDateSet, and birthdate the value itself.
        // Both count only once a date has been picked; a picked date keeps the verdict of the
        // age check in onDateSet.
        if (txtBirthdate.getHint() == null || birthdate == null) {
            txtBirthdate.setError(Html.fromHtml("<font color='red'>" + getString(R.string.reg_field_required)));
            formValidBirthday = false;
        }

        // must be checked
        if (!chbAGB.isChecked()) {
            txtAGB.setError(Html.fromHtml("<font color='red'>" + getString(R.string.reg_field_required)));
            formValidAGB = false;
        } else {
            formValidAGB = true;
        }

        // All three flags must hold. Example: a filled name and ticked terms with a date under 13
        // years ago leave formValidBirthday false from onDateSet, so only the toast appears and
        // nothing is returned.
        if (formValidName && formValidBirthday && formValidAGB) {
            Intent intent = new Intent();
            intent.putExtra("displayName", txtDisplayName.getText().toString());
            // Gender is sent as 1 for male and 2 for female; if neither button is checked, no
            // gender extra is added.
            if (rdMale.isChecked()) {
                intent.putExtra("gender", 1);
            } else if (rdFemale.isChecked()) {
                intent.putExtra("gender", 2);
            } else {
            /*we should never get here through validation */
                Log.wtf("RegistrationActivity", "Gender is not set we should not get here!!!");
            }

            // The Date travels as a Serializable extra.
            intent.putExtra("birthdate", birthdate);

            if (mAvatar != null) {
                intent.putExtra("avatarPath", mAvatar.getAbsolutePath());
            }

            intent.putExtra("facebookId", facebookId);  // might be null
            intent.putStringArrayListExtra("facebookFriends", facebookFriendIds);   // might be null
            // Tells the receiver whether the avatar file is a temporary copy it may delete.
            intent.putExtra("unlinkFile", unlinkFile);

            setResult(RESULT_OK, intent);
            // Finishing here, rather than through onBackPressed, leaves any temporary avatar file
            // in place for the receiver.
            finish();
        }else
        {
            // show message
            Toast.makeText(getApplicationContext(), getString(R.string.registration_not_accepted), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {

        TimeZone timeZone = TimeZone.getTimeZone("UTC");

        // The picked fields are set as midnight of that calendar day, and the zone is switched to
        // UTC before getTime computes the instant.
        Calendar mycal = new GregorianCalendar(year, month, day, 0, 0, 0);
        mycal.setTimeZone(timeZone);
        Date old = mycal.getTime();

        // The date is shown as the hint in the user's locale format rather than as editable text,
        // and onBtnContinue checks that hint.
        DateFormat df = android.text.format.DateFormat.getDateFormat(RegistrationActivity.this);
        txtBirthdate.setHint(df.format(old));
        birthdate = old;

        // Future dates fail first; otherwise the date must not be later than now minus 13 years.
        // Example: for someone whose 13th birthday is tomorrow, the birthdate is one day after the
        // subtractYears cutoff, so the under-13 error is shown.
        if(birthdate != null && birthdate.after(new Date())){
            txtBirthdate.setError(Html.fromHtml("<font color='red'>" + getString(R.string.reg_birthdate_future)));
            formValidBirthday = false;
        } else if(birthdate.after(subtractYears(new Date(),13))){
            txtBirthdate.setError(Html.fromHtml("<font color='red'>" + getString(R.string.reg_birthdate_not_over_13)));
            formValidBirthday = false;
        } else {
            // A valid date clears any earlier error, and this branch is the only place that sets
            // formValidBirthday to true.
            txtBirthdate.setError(null);
            formValidBirthday = true;
        }
    }

    /**
     * Fetches one image on a worker thread in doInBackground, then on the UI thread stores it as
     * the avatar of the activity held in its activity field.
     */
    private class downloadImageTask extends AsyncTask<String, Void, Bitmap> {
        RegistrationActivity activity;

        @Override
        protected Bitmap doInBackground(String... strings) {
            return download(strings);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            applyAvatar(bitmap);
        }

        /**
         * Returns null when no URL is given, the connection fails or the bytes cannot be decoded;
         * failures are only logged.
         */
        protected Bitmap download(String... pictureUrl){
            Bitmap bitmap = null;
            DefaultHttpClient httpclient = new DefaultHttpClient();
            // only the first url is downloaded
            if(pictureUrl.length > 0){
                String url = pictureUrl[0];
                HttpGet httpGet = new HttpGet(url);
                Log.i("RegistrationActivity", "downloading Image from " + url);
                try {
                    bitmap = fetchBitmap(url);
                    if(bitmap == null){
                        Log.w("RegistrationActivity", "download failed");
                    }
                 } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return bitmap;
        }

        /**
         * Reached from onPostExecute, so it runs on the UI thread. A null bitmap leaves the avatar
         * unchanged; otherwise the bitmap is saved as a temporary JPEG and the button loads its
         * image from that file, with unlinkFile left as it is.
         */
        protected void applyAvatar(Bitmap bitmap){
            super.onPostExecute(bitmap);
            if(bitmap != null){
                activity.mAvatar = activity.saveBitmapToFile(bitmap);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.imgAvatar.setBackgroundColor(activity.getResources().getColor(R.color.transparent));
                        activity.imgAvatar.setImageBitmap(BitmapFactory.decodeFile(activity.mAvatar.getAbsolutePath()));
                    }
                });
            }
        }
    }

    /**
     * Opens the URL with HttpURLConnection and decodes the response body into a Bitmap; an
     * IOException is logged and gives null. setFollowRedirects is a static setting for connections
     * created afterwards. The stream and the connection are closed in finally blocks whether or
     * not decoding succeeds.
     */
    public static Bitmap fetchBitmap(String imageURL) {
        Bitmap bm = null;
        HttpURLConnection conn = null;
        try {
            URL img_value = new URL(imageURL);
            conn = (HttpURLConnection) img_value.openConnection();
            HttpURLConnection.setFollowRedirects(true);
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            try {
                bm = BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            Log.d("RegistrationActivity","exception: " + e.toString());
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bm;
    }

    /**
     * Compresses the bitmap to JPEG at quality 70 in memory, then writes those bytes to a new temp
     * upload file from Utils. Any IOException yields null; otherwise the caller owns the returned
     * file.
     */
    public File saveBitmapToFile(Bitmap bmp){
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 70, bytes);
        byte[] bitmapData = bytes.toByteArray();
        File avatarFile = null;
        try {
            avatarFile = Utils.createTempUploadFile(getApplicationContext(), "jpg");
            FileOutputStream out = new FileOutputStream(avatarFile);
            out.write(bitmapData);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            avatarFile = null;
        }
        return avatarFile;
    }

    /**
     * Moves the date back by whole calendar years in the default zone; Calendar.add clamps the
     * day, so 13 years before 29 February gives 28 February. Returns null only if the Calendar
     * calls throw.
     */
    private Date subtractYears(Date date, int years){
        Date today = null;
        try{
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.YEAR, -years);
            return cal.getTime();
        }catch (Exception e){
            e.printStackTrace();
        }
        return today;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Clear permission request data
        PermissionHelper.clearPendingRequest(requestCode);
        // The pending request record is cleared first, and then PermissionHelper handles the grant
        // results.
        PermissionHelper.handlePermissionResult(permissions, this, grantResults);
    }

}
