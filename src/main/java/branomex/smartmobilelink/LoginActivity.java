/*
 * Signs a user in. The button handler checks username and password lengths, then runs login on a
 * worker thread behind a progress dialog. login posts form-encoded credentials and keeps only the
 * last line of the reply. If that line contains "success", login stores the profile, balances and
 * token in the "smartmobilelink" preferences that HomePay2Activity reads, then opens that screen.
 * Errors come back as dialogs through showError. Runtime permissions are requested from onStart
 * and onResume, and permissionsAsked limits this to one request per visible period.
 */
package branomex.smartmobilelink;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.content.ContextCompat;

import chukstem.smartmobilelink.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity  {

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    ProgressDialog progressDialog;

    /**
     * Request code sent with the runtime permission request.
     */
    int perRequestCode = 3;
    /**
     * Set when a request is made and cleared in onStop. A resume caused by the permission dialog
     * therefore does not ask again.
     */
    boolean permissionsAsked;
    /**
     * INTERNET and ACCESS_NETWORK_STATE are normal permissions granted at install. CALL_PHONE is a
     * dangerous permission, so it is the one the runtime dialog asks the user about.
     */
    String[] perm = {
            Manifest.permission.INTERNET,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ACCESS_NETWORK_STATE
    };

    /**
     * Stops at the first entry that is not granted and requests the whole perm array at once.
     * Nothing is requested below Android M, where requestPermissions is not available. A request is
     * made once until the screen stops, so the pause that its dialog causes does not ask again.
     */
    public void check_mystatus() {
        for (String p : perm) {
            int mystatus = ContextCompat.checkSelfPermission(LoginActivity.this,p);
            if (mystatus != PackageManager.PERMISSION_GRANTED) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissionsAsked) {
                    permissionsAsked = true;
                    requestPermissions(perm, perRequestCode);
                }
                return;
            }
        }
    }
    /**
     * Runs on the worker thread started by the button handler. That handler shows progressDialog
     * first, and every path below dismisses it.
     */
    public void login(String username, String password) {
        try {
            // Construct data
            String data = "";
            // Encoding keeps special characters from splitting fields. For example, the password
            // "a&b" is sent as "a%26b".
            data += URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");
            data += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(password, "UTF-8");

            // Send data
            URL url = new URL("https://www.payapp.example/API/login.php?token=YOUR_API_TOKEN");
            URLConnection conn = url.openConnection();
            // Writing to the output stream after this turns the request into a POST.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // Get the server response
            String line = null;
            String temp="";
            while ((line = reader.readLine()) != null) {
                // Keep the last line of the server response
                temp = line.toString();
            }
            // A substring test, not a parsed status. Any last line containing "success" is parsed
            // as a profile object, and a missing key throws into the catch below.
            if(temp.contains("success")){
                JSONObject jobject = new JSONObject(temp.toString());
                String username1  = jobject.getString("username");
                String token  = jobject.getString("token");
                String firstname  = jobject.getString("fullname");
                String number  = jobject.getString("number");
                String email  = jobject.getString("email");
                String wallet  = jobject.getString("wallet");
                String commission  = jobject.getString("commission");
                prefsEditor.putString("username", username1);
                prefsEditor.putString("number", number);
                prefsEditor.putString("firstname", firstname);
                prefsEditor.putString("email", email);
                prefsEditor.putString("wallet", wallet);
                prefsEditor.putString("commission", commission);
                prefsEditor.putString("token", token);
                // commit is synchronous, so HomePay2Activity's onCreate finds the username and
                // does not redirect to WelcomeActivity.
                prefsEditor.commit();
                progressDialog.dismiss();
                Intent i = new Intent(LoginActivity.this, HomePay2Activity.class);
                startActivity(i);
                // The toast is posted to the UI thread because login runs on a worker thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(LoginActivity.this, "Login Successful", Toast.LENGTH_SHORT).show();
                    }
                });
                finish();
            }else{
                // A failure reply must be JSON with a "description" field. Otherwise the catch
                // reports a network error instead.
                JSONObject jobject = new JSONObject(temp.toString());
                final String description  = jobject.getString("description");
                showError(description);
                progressDialog.dismiss();
            }

            wr.close();
            reader.close();
        } catch(Exception e) {
                showError("Network connection error"+e.getMessage());
                progressDialog.dismiss();
        }
    }
    /**
     * Posts to the UI thread because login calls it from the worker thread. The dialog cannot be
     * cancelled and closes only through OK.
     */
    public void showError(final String message){
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {

                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }
    @Override
    public void onBackPressed() {
        // Finishes the activity before the default handling, so back leaves the login screen
        // instead of revealing anything under it.
        finish();
        super.onBackPressed();
    }
    @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_login);
            prefs = getSharedPreferences("smartmobilelink", Context.MODE_PRIVATE);
            prefsEditor = prefs.edit();
            check_mystatus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            final Button bt = findViewById(R.id.button);
            bt.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    EditText username = findViewById(R.id.editText);
                    EditText password = findViewById(R.id.editText4);
                    final String usernames =username.getText().toString();
                    final String passwords =password.getText().toString();
                    // The username needs at least 5 characters: "abcd" is rejected and "abcde" is
                    // accepted. The password needs at least 2.
                    if (usernames.length() < 5) {
                        Toast.makeText(LoginActivity.this, "Username must be morethan 4 digits", Toast.LENGTH_SHORT).show();
                    } else if (passwords.length() < 2) {
                        Toast.makeText(LoginActivity.this, "Please enter a valid password", Toast.LENGTH_SHORT).show();
                    } else {
                        // The dialog is shown on the UI thread before the worker starts, so login
                        // can always dismiss it.
                        progressDialog = ProgressDialog.show(LoginActivity.this, "", "Signing in....", true);
                        Thread t=new Thread(new Runnable() {

                            public void run() {
                                login(usernames,passwords);
                            }});
                        t.start();

                    }
                }
            });
        TextView signup = findViewById(R.id.textView2);
        signup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this, SignupActivity.class);
                startActivity(i);
                finish();
            }
        });

        TextView reset = findViewById(R.id.textView3);
        reset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this, ResetActivity.class);
                startActivity(i);
                finish();
            }
        });
        }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back finishes the screen. The method returns false for every key, so the system's
        // default handling still runs afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }
    @Override
    public void onResume(){
        // Permissions are checked again on each resume, so a refusal is asked again whenever the
        // screen returns after it stopped.
        check_mystatus();
        super.onResume();
    }
    @Override
    public void onStart(){
        // On first launch onStart and onResume both call check_mystatus. permissionsAsked keeps
        // this to one request.
        check_mystatus();
        super.onStart();
    }
    @Override
    public void onStop(){
        // Resetting here lets the next onStart or onResume ask again.
        permissionsAsked = false;
        super.onStop();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId()) {
            case android.R.id.home :
                // The toolbar's home button behaves the same as the back button.
                onBackPressed(); return true; default: return super.onOptionsItemSelected(item);
        }
    }
}
