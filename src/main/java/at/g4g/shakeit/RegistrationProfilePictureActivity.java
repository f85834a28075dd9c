/*
 * Lets a freshly registered, logged-in user choose a profile picture or skip that step. onCreate
 * loads the user from the database using the stored login pair. A picture picked through
 * ImagePickerActivity under request code 1 is copied and scaled within max_width and max_height,
 * and the copy is handed with the user to a background service. The activity then returns the
 * picked path in its result and finishes. Skipping instead opens MainActivity, starts the service
 * with another code and finishes.
 */
package at.g4g.shakeit;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;

import at.g4g.shakeit.core.AppConfiguration;
import at.g4g.shakeit.db.ShakeItDatabase;
import at.g4g.shakeit.model.ModelException;
import at.g4g.shakeit.model.User;
import at.g4g.shakeit.util.PermissionHelper;
import at.g4g.shakeit.util.Pair;
import at.g4g.shakeit.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class RegistrationProfilePictureActivity extends Activity {
    Button skipButton = null;
    ImageButton avatarButton = null;
    File avatarFile = null;
    /**
     * True until a picked path is adopted, after which this activity does not delete the picked
     * file.
     */
    boolean unlinkFile = true;

    private ArrayList<String> permissionsWithCamera = new ArrayList<>(Arrays.asList(
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE));

    private ArrayList<String> storagePermissions = new ArrayList<>(Arrays.asList(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE));

    private ShakeItDatabase database;
    private AppConfiguration session;
    private User loggedInUser;
    /**
     * Login pair from AppConfiguration; it is used to load loggedInUser and decides in
     * onActivityResult whether an upload happens.
     */
    private Pair<Long, Integer> userKey = null;

    // for scaling the image
    private int max_width = 400;
    /**
     * Bounds handed to Utils.scaleImage for the uploaded copy.
     */
    private int max_height = 400;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().setTitle(getResources().getString(R.string.welcometoshakeit));
        setContentView(R.layout.activity_registration_profile_picture);

        skipButton = (Button)findViewById(R.id.btnRegistrationSkipProfilePicture);
        // DB
        database = ShakeItDatabase.getInstance(this);

        avatarButton = (ImageButton)findViewById(R.id.imgAvatar);
        session = new AppConfiguration(getApplicationContext());

        userKey = session.getLoginPair();

        try {
            // If the lookup throws, loggedInUser stays null and that null is still sent to the
            // service later.
            loggedInUser = database.getUserByUserId(userKey.first, userKey.second);
        } catch (ModelException e) {
            e.printStackTrace();
        }

        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            Log.e("RegistrationProfilePictureActivity", "RegistrationProfilePictureActivity - Intent != null");
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case 1:
                if (resultCode==RESULT_OK && data != null) {
                    Log.e("RegistrationProfilePictureActivity", "RegistrationProfilePictureActivity - resultCode == RESULT_OK && data != null");
                    // Only the first path from the single-choice picker is read.
                    String avatarPath = data.getStringArrayListExtra("paths").get(0);
                    if(avatarPath != null){
                        Log.e("RegistrationProfilePictureActivity", "avatarPath != null");
                        if(avatarFile != null && unlinkFile)
                            avatarFile.delete();
                        avatarFile = new File(avatarPath);
                        avatarButton.setBackgroundColor(getResources().getColor(R.color.transparent));
                        avatarButton.setImageBitmap(BitmapFactory.decodeFile(avatarFile.getAbsolutePath()));
                        unlinkFile = false;
                    }else {
                        Log.e("RegistrationProfilePictureActivity", "avatarPath == null");
                    }

                    // Without a login pair or a picked path nothing is uploaded and the activity
                    // stays open.
                    if(userKey != null && avatarPath != null){
                        File tmpFile = new File(avatarPath);

                        Log.d("RegistrationProfilePictureActivity", "pick image: " + tmpFile.getAbsolutePath() );
                        File fe= null;
                        try {
                            // If the temp file cannot be created, the upload is skipped, but the
                            // activity still finishes with RESULT_OK below.
                            fe = Utils.createTempUploadFile(this, "jpg");
                            // Scales into a fresh temp file; the picked original is kept. The
                            // service receives unlinkFile = true, so it owns the scaled copy.
                            boolean scaled = Utils.scaleImage(this, tmpFile, fe, max_width, max_height, true, false, null);
                            // If scaling fails, no service is started, but the picked image is
                            // still returned.
                            if(scaled) {

                                Bundle b = new Bundle();
                                b.putSerializable("user", loggedInUser);
                                b.putSerializable("file", fe);
                                b.putBoolean("unlinkFile",true);
                                // Service code 8 receives the user, the scaled file and the unlink
                                // flag in one Bundle.
                                startService(Utils.createServiceIntent(this, 8, b));
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        Log.i("RegistrationProfilePictureActivity", "setResult OK");
                        // The result carries the path of the picked original, not the scaled copy.
                        Intent intent = new Intent();

                        if(avatarFile != null){
                            intent.putExtra("avatarPath", avatarFile.getAbsolutePath());
                        }

                        setResult(RESULT_OK, intent);
                        finish();

                    }
                    else {
                        Log.e("Error", "RegistrationProfilePictureActivity - loggedInUser is null");
                    }
                } else if (resultCode != RESULT_OK){
                    Log.e("RegistrationProfilePictureActivity", "RegistrationProfilePictureActivity - resultCode != RESULT_OK");
                } else if (data == null ){
                    Log.e("RegistrationProfilePictureActivity", "RegistrationProfilePictureActivity - data is null");
                } else {
                    Log.e("RegistrationProfilePictureActivity", "RegistrationProfilePictureActivity - Something as of yet undefined happened");
                }
                break;
            default:
                Log.e("RegistrationProfilePictureActivity", "RegistrationProfilePictureActivity - resultCode == " +resultCode);
        }
    }

    /**
     * Needs both storage permissions; otherwise this tap only starts the request and does not open
     * the picker. Request code 1 matches the case handled in onActivityResult.
     */
    public void onImgAvatar(View view){
        if (PermissionHelper.areAllGranted(storagePermissions, this)) {
            Intent pickImage = new Intent(RegistrationProfilePictureActivity.this, ImagePickerActivity.class);
            pickImage.putExtra("singleChoice", true);
            pickImage.putExtra("requestType", 1);
            startActivityForResult(pickImage, 1);
        } else {
            PermissionHelper.requestPermissions(storagePermissions, this, this, false, true);
        }
    }

    /**
     * Skipping goes straight to MainActivity and starts the service with code 0 and no extras.
     * Finishing removes this screen, so back does not return to it.
     */
    public void onBtnRegistrationSkipProfilePicture(View view){
        startActivity(new Intent(getApplicationContext(),MainActivity.class));
        startService(Utils.createServiceIntent(getApplicationContext(), 0, null));
        finish();
    }
}
