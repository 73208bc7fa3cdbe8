/*
 * Acts as the app's first screen: it records a version value in the "Config" preferences, decides
 * whether the device is a RealWear headset, and gets a workspace URL before starting MainActivity.
 * On RealWear the URL comes from the headset's barcode scanner once the requested permissions are
 * granted, and it is stored exactly as scanned. On other devices a form turns typed text into an
 * https URL and checks it with a GET on /api/status. On success it stores the URL plus a flag, so
 * later launches go straight to MainActivity. Permission results either start the scan or, if a
 * checked permission is denied, open the app's system settings page.
 */
package com.gartabex.gartabex_android_wrapper;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gartabex.gartabex_android_wrapper.Helpers.DeveloperMenuHelper;

import cz.msebera.android.httpclient.Header;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Request code for the group permission request; onRequestPermissionsResult handles only this
     * code itself and passes others to the superclass.
     */
    final int GARTABEX_PERMISSION_REQUEST_CODE = 100;
    /**
     * Request code for the barcode scan; onActivityResult acts only on results with this code.
     */
    final int GARTABEX_REAL_WEAR_BARCODE_REQUEST_CODE = 666;
    final String LOG_TAG = "GartaBex - Settings";
    SharedPreferences sp;
    Button goButton;
    EditText editText;
    TextView textView;
    /**
     * Overwritten in onCreate by getDeviceType; onRequestPermissionsResult reads it to decide
     * whether to start scanning.
     */
    String deviceType = "MobileOrTablet";

    private DeveloperMenuHelper developerMenuHelper = new DeveloperMenuHelper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window and the views created
        // afterwards.
        setTheme(R.style.Theme_AppCompat_NoActionBar);
        super.onCreate(savedInstanceState);
        // This "Config" file holds "versionName", "url" and the "GartaBexURLSet" flag.
        sp = getSharedPreferences("Config", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Rewritten on every launch, so the stored value always matches the string in this build.
        editor.putString("versionName", "2.8");
        editor.apply();
        deviceType = getDeviceType();
        if(deviceType.equals("Realwear")){
            Log.i(LOG_TAG, "Realwear device detected");
            // Below Android M permissions are granted at install time, so the scan starts at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED
                ) {
                    final Intent intent = new Intent("com.realwear.barcodereader.intent.action.SCAN_BARCODE");
                    // The scanned value comes back in onActivityResult under
                    // GARTABEX_REAL_WEAR_BARCODE_REQUEST_CODE.
                    startActivityForResult(intent, GARTABEX_REAL_WEAR_BARCODE_REQUEST_CODE);
                } else {
                    // The settings layout is shown behind the permission dialog, but none of its
                    // listeners are attached on this path. The scan starts from
                    // onRequestPermissionsResult once all checked permissions are granted.
                    setContentView(R.layout.activity_settings);
                    requestPermissions(new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.MODIFY_AUDIO_SETTINGS
                    }, GARTABEX_PERMISSION_REQUEST_CODE);
                }
            } else {
                final Intent intent = new Intent("com.realwear.barcodereader.intent.action.SCAN_BARCODE");
                startActivityForResult(intent, GARTABEX_REAL_WEAR_BARCODE_REQUEST_CODE);
            }

        } else {
            Log.i(LOG_TAG, "Tablet / Mobile device detected");
            // Once "GartaBexURLSet" is stored, this form is skipped on later launches.
            if (!sp.getBoolean("GartaBexURLSet", false)) {
                Log.i(LOG_TAG, "GartaBex url not exists in system");
                setContentView(R.layout.activity_settings);
                goButton = findViewById(R.id.goButton);
                editText = findViewById(R.id.editTextURL);
                textView = findViewById(R.id.url);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        String value = s.toString();
                        if (s.length() != 0){
                            if (value.startsWith("https://")){
                                textView.setText(value);
                            } else if (value.contains(".")) {
                                textView.setText("https://"+value);
                            } else {
                                textView.setText("https://"+value+".workspace.example");
                            }
                        } else {
                            textView.setText(value);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                // Go checks the previewed URL, then calls its /api/status endpoint; only a
                // successful reply saves it.
                goButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String url = textView.getText().toString();
                        // A pattern check only. It rejects malformed text before any network call
                        // and shows the error on the input field.
                        if (!Patterns.WEB_URL.matcher(url).matches()) {
                            editText.setError(getString(R.string.invalid_uri));
                            return;
                        }
                        try {
                            final AsyncHttpClient client = new AsyncHttpClient();

                            // The request runs asynchronously, so onClick returns at once and the
                            // outcome arrives in the handler methods below.
                            client.get(url+"/api/status", new AsyncHttpResponseHandler() {

                                @Override
                                public void onRetry(int retryNo) {
                                    // called when request is retried
                                    Log.d(SettingsActivity.this.LOG_TAG, "onRetry");
                                }

                                @Override
                                public void onFinish() {
                                    // called when request is finished
                                    Log.d(SettingsActivity.this.LOG_TAG, "Finished");
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                    Log.d(SettingsActivity.this.LOG_TAG, "Status API success");
                                    // The URL is saved exactly as previewed, without the
                                    // /api/status suffix. The flag makes onCreate skip this form
                                    // on later launches.
                                    SharedPreferences.Editor editor = sp.edit();
                                    editor.putBoolean("GartaBexURLSet", true);
                                    editor.putString("url", url);
                                    editor.apply();
                                    Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
                                    startActivity(intent);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                    // called when response fails due to error
                                    Log.d(SettingsActivity.this.LOG_TAG, "Status API failed with status code " + statusCode);
                                    // The exception message is shown as a toast, and the status
                                    // code is appended to the field error, e.g. a 404 reply adds
                                    // "(404)".
                                    Toast.makeText(getApplicationContext(), e.getMessage(),Toast.LENGTH_LONG).show();
                                    e.printStackTrace(System.out);
                                    editText.setError(getString(R.string.invalid_uri) + "(" + statusCode + ")");
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace(System.out);
                            editText.setError(getString(R.string.invalid_uri));
                        }
                    }
                });

                // Asks for the same permissions as the RealWear path. Here a full grant leads to
                // no further action in onRequestPermissionsResult, while a denial opens the app
                // settings page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                            && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                            checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                            checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                            checkSelfPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED
                    ) {

                    } else {
                        requestPermissions(new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.MODIFY_AUDIO_SETTINGS
                        }, GARTABEX_PERMISSION_REQUEST_CODE);
                    }
                }

            } else {
                Log.i(LOG_TAG, "GartaBex url exists in system");
                // The stored URL is not checked again. This activity is not finished, so it stays
                // beneath MainActivity on the back stack.
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * RealWear is recognised when the product name contains "HMT-1" or the model is exactly
     * "T1100G". Every other device counts as mobile or tablet.
     */
    private String getDeviceType() {
        if(Build.PRODUCT.contains("HMT-1") || Build.MODEL.contentEquals("T1100G"))
            return "Realwear";
        else
            return "MobileOrTablet";
    }

    /**
     * Opens this app's page in system settings, where denied permissions can be granted by hand.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == GARTABEX_PERMISSION_REQUEST_CODE) {
            // An empty result array, as when the request is interrupted, is ignored.
            if (grantResults.length > 0) {

                // Indexes follow the order of the requested array: camera, write, read, record
                // audio, location. The sixth entry, for audio settings, is not read.
                boolean camera = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                boolean write = (grantResults[1] == PackageManager.PERMISSION_GRANTED);
                boolean read = (grantResults[2] == PackageManager.PERMISSION_GRANTED);
                boolean record = (grantResults[3] == PackageManager.PERMISSION_GRANTED);
                boolean location = (grantResults[4] == PackageManager.PERMISSION_GRANTED);

                if (!camera)
                    Log.d("GartaBex - Permissions", "Camera permission denied");
                else
                    Log.d("GartaBex - Permissions", "Camera permission granted");

                if (!write)
                    Log.d("GartaBex - Permissions", "Write permission denied");
                else Log.d("GartaBex - Permissions", "Write permission granted");

                if (!read)
                    Log.d("GartaBex - Permissions", "Read permission denied");
                else Log.d("GartaBex - Permissions", "Read permission granted");

                if (!record)
                    Log.d("GartaBex - Permissions", "Record permission denied");
                else Log.d("GartaBex - Permissions", "Record permission granted");

                if (!location)
                    Log.d("GartaBex - Permissions", "Location permission denied");
                else Log.d("GartaBex - Permissions", "Location permission granted");
                // RealWear moves on to scanning only when all five checked grants hold. Any denial
                // sends the user to the settings page on either device type.
                if (location && camera && write && read && record) {
                    Log.d("GartaBex - Permissions", "Permissions granted");
                    if (deviceType.equals("Realwear")) {
                        final Intent intent = new Intent("com.realwear.barcodereader.intent.action.SCAN_BARCODE");
                        startActivityForResult(intent, GARTABEX_REAL_WEAR_BARCODE_REQUEST_CODE);
                    }
                } else {
                    Log.d("GartaBex - Permissions", "Permissions denied");
                    openAppSettings();
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or another request code leaves the activity as it is.
        if (resultCode == RESULT_OK && requestCode == GARTABEX_REAL_WEAR_BARCODE_REQUEST_CODE) {
            if (data != null) {
                // The scanned text is stored as the URL with no status check, and "GartaBexURLSet"
                // is not set.
                final String barcode = data.getStringExtra("com.realwear.barcodereader.intent.extra.RESULT");
                // The RealWear branch of onCreate never reads "GartaBexURLSet", so each launch
                // scans again and replaces the stored URL.
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("url", barcode);
                editor.apply();
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the default handling, which would finish the
        // activity, does not run; back presses go only to DeveloperMenuHelper.
        DeveloperMenuHelper.onBackPressed();
    }
}
