/*
 * Drives the sign-in screen. It validates the typed email and password, posts them as JSON to a
 * login endpoint on a background task, and on an active account stores the returned profile in the
 * shared "prefs" file before opening a home screen chosen by screen size and position. The
 * preferences editor, the Realm default instance and the UI fields are set up in onCreate and must
 * exist before login, forgotPassword or either result handler runs. A password-reset dialog posts
 * an email to a second endpoint in the same way. After a good login, location permission may be
 * requested, and the home screen opens either directly or from the permission callback.
 */
package com.tordania.solarsalestracker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.tordania.solarsalestracker.Phone.PhoneMapActivity;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity{

    private EditText emailEditText, passwordEditText;
    /**
     * Opened once in onCreate and shared by saveUserInfo and rememberMe; each of those calls
     * apply() to write its own keys.
     */
    private SharedPreferences.Editor prefEdit;
    /**
     * Reset to true at the start of each login attempt and set false by PostLogin on an I/O error,
     * so onPostExecute shows the generic error instead of parsing the reply.
     */
    private boolean isValidLogin = true;
    private CheckBox rememberMeCheckBox;
    /**
     * These fields are filled from the auth object of a successful login; the same values also go
     * to SharedPreferences through saveUserInfo.
     */
    private String userID;
    private int accountID;
    private String apiToken;
    private int position;
    private String token;
    /**
     * Holds the "Opened" extra from the launching intent; the value "true" makes openNotifications
     * start the notification viewer after sign-in.
     */
    private String wasClicked;
    /**
     * Raw response body, shown in the bad-login alert and sent as the report text when the reply
     * has no auth object.
     */
    private String error;
    private AlertDialog.Builder badLoginAlertBuilder;
    private ProgressDialog loginProgressDialog;
    /**
     * Matched in onRequestPermissionsResult to recognise the location request.
     */
    private final int LOCATION_REQUEST_CODE = 1001;
    /**
     * Checked in onCreate and again on each login tap, since GPS can be switched off while this
     * screen is open.
     */
    private LocationManager locationManager;

    /**
     * Default Realm instance, opened in onCreate and closed in onDestroy.
     */
    Realm realm;

    /**
     * When true, setUpUI makes the debug button visible; when false, the button keeps the
     * visibility set in the layout.
     */
    private boolean debug = false;

    /**
     * The editor is kept in a field and not committed here, so the lint warning for an uncommitted
     * edit is silenced; writes are applied later by the save methods.
     */
    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("LoginActivitySST", "onCreate called");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Both null checks are needed because an activity started without extras has a null
        // Bundle.
        if(getIntent() != null && getIntent().getExtras() != null){
            wasClicked = getIntent().getExtras().getString("Opened");
        }

        //Creating or getting the preferences of the app
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("prefs", MODE_PRIVATE);
        prefEdit = prefs.edit();

        //Realm or SST database instantiation and configuration
        Realm.init(this);
        // deleteRealmIfMigrationNeeded means a schema change wipes the local sstRealm.realm file
        // instead of failing on open.
        RealmConfiguration realmConfiguration = new RealmConfiguration.Builder().name("sstRealm.realm").deleteRealmIfMigrationNeeded().build();
        // Setting the default before getDefaultInstance makes this call, and any later
        // getDefaultInstance, use the named file.
        Realm.setDefaultConfiguration(realmConfiguration);
        realm = Realm.getDefaultInstance();

        // Must run before the remember-me check below, which writes into the views that setUpUI
        // looks up.
        setUpUI();

        //Checking to see if the rememberMe SharedPreferences exist; if they do then
        //the saved Email and Password are filled into the Login Page.
        if(prefs.contains("user_email") && prefs.contains("user_password")){
            rememberMeCheckBox.setChecked(true);
            emailEditText.setText(prefs.getString("user_email", ""));
            passwordEditText.setText(prefs.getString("user_password", ""));
        }

        locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        // Only a warning at this point; login() repeats the check and stops there while GPS is
        // off.
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            Toast.makeText(getApplicationContext(), "You must enable location services on this device to continue.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onStart() {
        Log.d("LoginActivitySST", "onStart called");
        super.onStart();
    }

    /**
     * Restores the email and password fields.
     *
     * @param savedInstanceState Bundle object passed to the method by the system.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d("LoginActivitySST", "onRestoreInstanceState called");
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onCreate, so the values saved in onSaveInstanceState replace any remembered
        // credentials filled in there.
        emailEditText.setText(savedInstanceState.getString("email"));
        passwordEditText.setText(savedInstanceState.getString("password"));
    }

    @Override
    protected void onResume() {
        Log.d("LoginActivitySST", "onResume called");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d("LoginActivitySST", "onPause called");
        super.onPause();
    }

    /**
     * Saves the email and password fields.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        Log.d("LoginActivitySST", "onSaveInstanceState called");
        super.onSaveInstanceState(savedInstanceState);
        // These keys match the ones read back in onRestoreInstanceState.
        savedInstanceState.putString("email", emailEditText.getText().toString());
        savedInstanceState.putString("password", passwordEditText.getText().toString());
    }

    @Override
    protected void onStop() {
        Log.d("LoginActivitySST", "onStop called");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d("LoginActivitySST", "onDestroy called");
        // Closes the instance opened in onCreate; each getDefaultInstance call needs a matching
        // close.
        realm.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Log.d("LoginActivitySST", "onBackPressed called");
        super.onBackPressed();
        // After the default back handling, the activity finishes and the whole process is
        // terminated.
        finish();
        System.exit(0);
    }

    //start of method to move to Debug Activity
    public void debugMenu(View view){
        Intent i = new Intent(LoginActivity.this, DebugActivity.class);
        startActivity(i);
    }




    /**
     * Method that runs when a user clicks login button. Checks for various scenarios of
     * different empty EditText with or without entries inside of them. Login method only
     * executes if all criteria is met.
     *
     * @param view
     */
    public void login(View view){
        // Cleared before each attempt so that an earlier failed request does not block this one.
        isValidLogin = true;

        // The checks run in order: GPS first, then both fields empty, then each field alone, so
        // only one message shows per tap. For example, a filled email with an empty password gives
        // "Enter a password."
        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            Toast.makeText(getApplicationContext(), "You must enable location services on this device to continue.", Toast.LENGTH_SHORT).show();
        }else if(isEmpty(emailEditText) && isEmpty(passwordEditText)){
            Toast.makeText(getApplicationContext(), "Enter a valid email and password.", Toast.LENGTH_SHORT).show();
        }
        else if(isEmpty(passwordEditText)){
            Toast.makeText(getApplicationContext(), "Enter a password.", Toast.LENGTH_SHORT).show();
        }
        else if(isEmpty(emailEditText)){
            Toast.makeText(getApplicationContext(), "Enter a valid email.", Toast.LENGTH_SHORT).show();
        }
        else if(!isEmpty(emailEditText) && !isEmpty(passwordEditText)){

            //Here checks to see if the email entered is a valid email.
            //If isn't a valid email will stay on the same activity screen until valid.

            if(Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText().toString()).matches()){
                loginProgressDialog = new ProgressDialog(this);
                // Not cancelable, so the user cannot start a second attempt while the request
                // runs; PostLogin.onPostExecute dismisses it.
                loginProgressDialog.setCancelable(false);
                loginProgressDialog.setMessage("Loading");
                loginProgressDialog.show();

                JSONObject post_dict = new JSONObject();
                try {
                    post_dict.put("email", emailEditText.getText().toString());
                    post_dict.put("password", passwordEditText.getText().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Sends the request only when at least one field was put into the object.
                if(post_dict.length() > 0){
                    new PostLogin().execute(String.valueOf(post_dict));
                }
            }else{
                Toast.makeText(getApplicationContext(), "Enter a valid email.", Toast.LENGTH_SHORT).show();
            }

        }
    }

    public void forgotPassword(View view){
        // The input view is built in code and placed in the dialog through setView.
        final EditText forgottenEmail = new EditText(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        forgottenEmail.setLayoutParams(layoutParams);
        forgottenEmail.setPadding(20, 0, 0, 20);
        AlertDialog.Builder forgotPassAlertBuilder = new AlertDialog.Builder(LoginActivity.this)
                .setTitle("Forgot Password?")
                .setMessage("Enter the email associated with your account.")
                .setView(forgottenEmail)
                .setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        JSONObject forgotPassObject = new JSONObject();
                        try {
                            forgotPassObject.put("email", forgottenEmail.getText().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Validation runs after the click, so an invalid address still closes the
                        // dialog and only shows a toast.
                        if(forgottenEmail.getText().toString().length() > 0 && Patterns.EMAIL_ADDRESS.matcher(forgottenEmail.getText().toString()).matches()){
                            new ForgottenEmailSend().execute(forgotPassObject.toString());
                        }else{
                            Toast.makeText(LoginActivity.this, "You must enter a valid email address to use this function.", Toast.LENGTH_SHORT).show();
                        }
                    }
                }).setNegativeButton("Cancel", null);
        forgotPassAlertBuilder.show();

    }

    private void setUpUI(){
        Button debugButton = (Button) findViewById(R.id.debugButton);
        if(debug){
            debugButton.setVisibility(View.VISIBLE);
        }

        rememberMeCheckBox = (CheckBox) findViewById(R.id.rememberMeCheckBox);
        emailEditText = (EditText) findViewById(R.id.user_email);
        passwordEditText = (EditText) findViewById(R.id.user_password);

        //Setting the app logo
        ImageView logo = (ImageView) findViewById(R.id.app_logo);
        // This null check covers a layout that has no logo view.
        if(logo != null){
            logo.setImageResource(R.drawable.new_logo);
        }
    }

    private void setUpBadLoginAlert(){
        // Rebuilt on each failure because the message copies the current value of error when the
        // builder is created.
        badLoginAlertBuilder = new AlertDialog.Builder(this)
                .setTitle("Login Error!")
                .setMessage("The following error has occurred:\n" + error)
                .setPositiveButton("Send Error\nReport", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The report body is the raw server response held in error.
                        String[] mailTo = {"support@canvass-app.example"};
                        sendMail(mailTo, "SST Android Login Error", error);
                    }
                }).setNegativeButton("Ignore", null);
        ;
    }

    /**
     * Sends an ACTION_SEND intent that carries the recipients, subject and body as the standard
     * extras; the receiving app does the actual sending.
     */
    public void sendMail(String[] to, String subject, String bodyText){
        Intent messIntent = new Intent(Intent.ACTION_SEND);
        messIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        messIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        messIntent.setType("plain/text");
        messIntent.putExtra(Intent.EXTRA_EMAIL, to);
        messIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        messIntent.putExtra(Intent.EXTRA_TEXT, bodyText);

        startActivity(messIntent);
    }

    private boolean isEmpty(EditText editText){
        // Trims first, so a field holding only spaces counts as empty.
        return editText.getText().toString().trim().length() == 0;
    }

    private class PostLogin extends AsyncTask<String, Void, String>{

        private static final String login_url = "https://api.canvass-app.example/auth/login";


        /**
         * Posts the JSON string passed as the only parameter and returns the whole reply body,
         * with a newline after each line read. It returns null when the stream is missing, the
         * body is empty or an I/O error occurs.
         */
        @Override
        protected String doInBackground(String... params) {
            String JsonDATA = params[0];
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String JsonResponse = null;
            try {
                //Making a call to the login API
                URL url = new URL(login_url);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                // Closing the writer finishes sending the body before the response is read.
                Writer writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(JsonDATA);
                writer.close();
                // HttpURLConnection throws here on a 4xx or 5xx status, which takes the
                // IOException path and flags the login as invalid.
                InputStream inputStream = urlConnection.getInputStream();

                //Creating a buffer for the inputStream to read from
                StringBuilder buffer = new StringBuilder();

                if(inputStream == null){
                    return null;
                }else{
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    String inputLine;
                    while ((inputLine = reader.readLine()) != null) {
                        buffer.append(inputLine).append("\n");
                    }
                    if(buffer.length() == 0){
                        return null;
                    }else{
                        JsonResponse = buffer.toString();
                    }
                }
            }catch(IOException e){
                e.printStackTrace();
                //Any I/O failure marks the login as invalid
                isValidLogin = false;
            }finally{
                // This cleanup runs on every path, including the early null returns.
                if(urlConnection != null){
                    urlConnection.disconnect();
                }

                if(reader != null){
                    try{
                        reader.close();
                    }catch(final IOException e){
                        Log.e("JSON Response", "Error closing stream", e);
                    }
                }
            }
            return JsonResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            // Dismisses the dialog shown in login() before any result handling.
            loginProgressDialog.cancel();
            // A null result covers a missing stream, an empty body and an I/O failure.
            if(!isValidLogin || s == null){
                Toast.makeText(getApplicationContext(), "Error Occurred. Please try again.", Toast.LENGTH_SHORT).show();
            }else{
                try{
                    JSONObject jsonParent = new JSONObject(s);

                    // A reply with an auth object is handled below; any other reply is shown as an
                    // error with an option to send a report.
                    if(jsonParent.has("auth")){
                        // auth is read as a string and parsed again, which works whether the
                        // server sends a nested object or a JSON-encoded string.
                        JSONObject jsonChild = new JSONObject(jsonParent.getString("auth"));

                        // A message inside auth means the server refused the login; its text is
                        // shown unchanged.
                        if(jsonChild.has("message")){
                            String message = jsonChild.getString("message");
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        }else{
                            // Only an "active" account proceeds. A missing account key throws a
                            // JSONException, which leads to the generic error toast.
                            if(jsonChild.getString("account").equals("active")){
                                position = jsonChild.getInt("position_id");
                                token = FirebaseInstanceId.getInstance().getToken();
                                userID = jsonChild.getString("id");
                                accountID = jsonChild.getInt("account_id");
                                apiToken = jsonChild.getString("api_token");

                                Log.i("position id", String.valueOf(position));
                                Log.i("position logged", jsonChild.getString("position"));

                                getScreenSize(getApplicationContext());

                                // position_id is stored as a string here although it is read as an
                                // int above; getString also accepts the numeric value.
                                saveUserInfo(jsonChild.getString("first_name"),
                                        jsonChild.getString("last_name"), jsonChild.getInt("id"),
                                        jsonChild.getInt("account_id"), jsonChild.getString("api_token"),
                                        jsonChild.getString("position"), jsonChild.getString("position_id"));

                                //If the user had checked the remember me checkbox then the email and password are saved in the SharedPrefs.
                                if(rememberMeCheckBox.isChecked()){
                                    rememberMe(emailEditText.getText().toString(), passwordEditText.getText().toString());
                                }

                                // Permission is requested only when neither fine nor coarse
                                // location is granted; in that case the home screen opens from
                                // onRequestPermissionsResult instead of here.
                                if(ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                                        ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                                    requestLocationPermission();
                                }else{
                                    Intent p = new Intent(LoginActivity.this, homeScreen());
                                    p.putExtra("from", "login");
                                    startActivity(p);
                                    // openNotifications starts after the home screen so that its
                                    // screen opens on top; finish removes the login screen from
                                    // the back stack.
                                    openNotifications();
                                    finish();
                                }

                            }
                        }
                    }else{
                        // error must be set before setUpBadLoginAlert, which copies it into the
                        // dialog message.
                        error = s;
                        setUpBadLoginAlert();
                        badLoginAlertBuilder.show();
                    }

                }catch(JSONException je){
                    je.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Error Occurred. Please try again.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Stores the signed-in profile under fixed keys. homeScreen reads user_position back right
     * after this, which works because apply updates the in-memory preferences at once.
     */
    private void saveUserInfo(String first_name, String last_name, int user_id, int account_id, String api_token, String position, String position_id){
        prefEdit.putString("user_first_name", first_name);
        prefEdit.putString("user_last_name", last_name);
        prefEdit.putInt("user_id", user_id);
        prefEdit.putInt("account_id", account_id);
        prefEdit.putString("api_token", api_token);
        prefEdit.putString("user_position", position);
        prefEdit.putString("position_id", position_id);
        prefEdit.apply();
    }

    /**
     * Called only when the checkbox is ticked; onCreate reads both keys on the next launch to
     * prefill the form and tick the box.
     */
    private void rememberMe(String email, String password){
        prefEdit.putString("user_email", email);
        prefEdit.putString("user_password", password);
        prefEdit.apply();
    }

    /**
     * Masks screenLayout down to its size bits and maps them to a name; for example,
     * SCREENLAYOUT_SIZE_NORMAL returns "normal", and any unlisted size returns "undefined".
     */
    private String getScreenSize(Context context) {
        String screenSize;
        switch (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                screenSize = "small";
                break;

            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                screenSize = "normal";
                break;

            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenSize = "large";
                break;

            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                screenSize = "xlarge";
                break;

            default:
                screenSize = "undefined";
        }

        return screenSize;
    }

    //home screen of the signed-in user: phones get the phone map, tablets go by position
    private Class<?> homeScreen(){
        String screenSize = getScreenSize(getApplicationContext());
        String userPosition = getSharedPreferences("prefs", MODE_PRIVATE).getString("user_position", "");
        if(screenSize.equals("small") || screenSize.equals("normal")) return PhoneMapActivity.class;
        if(userPosition.equals("app_setter")) return SalesMapActivity.class;
        if(userPosition.equals("closer")) return CloserDashActivity.class;
        if(userPosition.equals("installer")) return InstallerDashActivity.class;
        // Any position other than the three listed, including a missing one, falls back to this
        // dashboard.
        return AppSetDashActivity.class;
    }

    //a tapped notification opened this screen: show the notifications after sign-in
    private void openNotifications(){
        // Comparing from the literal side handles a null wasClicked when no extra was passed.
        if("true".equals(wasClicked)){
            startActivity(new Intent(LoginActivity.this, NotificationViewerActivity.class).putExtra("Opened", "true"));
        }
    }

    private class ForgottenEmailSend extends AsyncTask<String, Void, String> {

        private static final String forgotten_password_url = "https://api.canvass-app.example/auth/forgot_password";

        /**
         * Uses the same request and read steps as the login task, against the reset endpoint; an
         * I/O error leaves the result null.
         */
        @Override
        protected String doInBackground(String... params) {
            String JsonDATA = params[0];
            HttpURLConnection urlConnection = null;
            BufferedReader reader = null;
            String JsonResponse = null;
            try {
                URL url = new URL(forgotten_password_url);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                Writer writer = new BufferedWriter(new OutputStreamWriter(urlConnection.getOutputStream(), "UTF-8"));
                writer.write(JsonDATA);
                writer.close();
                InputStream inputStream = urlConnection.getInputStream();

                //Creating a buffer for the inputStream to read from
                StringBuilder buffer = new StringBuilder();

                if(inputStream == null){
                    return null;
                }else{
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    String inputLine;
                    while ((inputLine = reader.readLine()) != null) {
                        buffer.append(inputLine).append("\n");
                    }
                    if(buffer.length() == 0){
                        return null;
                    }else{
                        JsonResponse = buffer.toString();
                        Log.i("JSON Response", JsonResponse);
                    }
                }

            }catch(IOException e){
                e.printStackTrace();
            }finally{
                if(urlConnection != null){
                    urlConnection.disconnect();
                }
                if(reader != null){
                    try{
                        reader.close();
                    }catch(final IOException e){
                        Log.e("JSON Response", "Error closing stream", e);
                    }
                }
            }
            return JsonResponse;
        }

        @Override
        protected void onPostExecute(String s) {
            try{
                //Primary JSONObject that is holding the JSONObject results
                JSONObject jsonParent = new JSONObject(s);

                // The "message" value is itself parsed as an object holding "text"; a null reply
                // or any other shape throws and leads to the generic toast in the catch.
                String message = new JSONObject(jsonParent.getString("message")).getString("text");
                Log.i("JSON response", message);
                Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();

            }catch(Exception e){
                e.printStackTrace();
                Toast.makeText(LoginActivity.this, "Error Occurred. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void requestLocationPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only fine location is requested; the answer arrives in onRequestPermissionsResult
            // under LOCATION_REQUEST_CODE.
            ActivityCompat.requestPermissions(LoginActivity.this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case LOCATION_REQUEST_CODE:
                // A denied or cancelled request, which can give an empty results array, still
                // continues to the home screen after this toast.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(this, "Permission denied to access your location.", Toast.LENGTH_SHORT).show();
                }
                // Same hand-off as the granted path in PostLogin, so the home screen opens
                // whatever the user chose.
                Intent m = new Intent(LoginActivity.this, homeScreen());
                m.putExtra("from", "login");
                startActivity(m);
                openNotifications();
                finish();
                break;
        }
    }
}
