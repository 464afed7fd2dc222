/*
 * Drives a TV subscription screen: the user picks a decoder and a plan, enters a card number, has
 * it validated by a remote endpoint, then submits a payment. Choosing a decoder reloads the plan
 * spinner from PlanStore and resets the screen to its unvalidated state, with validate shown, pay
 * hidden and the name cleared. A card number of the expected length starts validation on a worker
 * thread, and a good reply fills the name field and swaps validate for pay. Pay runs
 * submitTransaction on a worker thread, which posts the form with the stored username and token.
 * Both network paths share the progressDialog field, which the UI thread sets before starting each
 * thread.
 */
package branomex.smartmobilelink;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import chukstem.smartmobilelink.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

import store.PlanStore;

public class TvActivity extends AppCompatActivity {
    /**
     * Set in onCreate and read by both network methods for username and token, so it must be
     * assigned before either runs.
     */
    private SharedPreferences preferences;
    /**
     * Kept as a field because validateCard reassigns it in its read loop, and a reassigned local
     * could not be read from the anonymous runnable it posts to the UI thread.
     */
    String validationResponse = "";
    private Spinner decoderSpinner;
    private Spinner planSpinner;
    /**
     * Replaced each time a worker thread is started, and dismissed by that worker when it
     * finishes.
     */
    ProgressDialog progressDialog;

    /**
     * Runs on the UI thread. The reply must be JSON with a "fullname" key; a parse failure or a
     * missing key goes to the catch, which shows a retry snackbar and leaves both buttons as they
     * were.
     */
    private void handleValidationResponse(String response, String decoder){

        try {
            JSONObject responseJson = new JSONObject(response);
            String fullname = responseJson.getString("fullname");
            EditText editText = findViewById(R.id.editText2);
            editText.setText(fullname);
            payButton.setVisibility(View.VISIBLE);
            validateButton.setVisibility(View.INVISIBLE);

            Snackbar.make(TvActivity.this.getCurrentFocus(), "Card Validated!", Snackbar.LENGTH_LONG).show();

        } catch (Exception e) {

            Snackbar.make(TvActivity.this.getCurrentFocus(), "Could not validate decoder. Please try again", Snackbar.LENGTH_LONG).show();
        }
    }


    /**
     * Runs on a worker thread started by the pay button, and reads the spinners and the three text
     * fields at send time.
     */
    public void submitTransaction(){
        String response = "";
        try {
            decoderSpinner = findViewById(R.id.spinner);
            planSpinner = findViewById(R.id.spinner2);

            String username = preferences.getString("username", "");
            String token = preferences.getString("token", "");
            String package_ = planSpinner.getSelectedItem().toString();
            EditText editText0 = findViewById(R.id.editText);
            String iuc = editText0.getText().toString();
            EditText editText = findViewById(R.id.editText2);
            String fullname = editText.getText().toString();
            EditText editText3 = findViewById(R.id.editText3);
            String cnumber = editText3.getText().toString();



            // Each key and value is URL-encoded as UTF-8 and joined with "&". For example, a
            // username of "ann b" gives "username=ann+b". The order is username, plan, iuc,
            // fullname, cnumber, token.
            String data = URLEncoder.encode("username", "UTF-8") + "=" +
                    URLEncoder.encode(username, "UTF-8");

            data += "&" + URLEncoder.encode("plan", "UTF-8") + "=" +
                    URLEncoder.encode(package_, "UTF-8");
            data += "&" + URLEncoder.encode("iuc", "UTF-8") + "=" +
                    URLEncoder.encode(iuc, "UTF-8");
            data += "&" + URLEncoder.encode("fullname", "UTF-8") + "=" +
                    URLEncoder.encode(fullname, "UTF-8");
            data += "&" + URLEncoder.encode("cnumber", "UTF-8") + "=" +
                    URLEncoder.encode(cnumber, "UTF-8");
            data += "&" + URLEncoder.encode("token", "UTF-8") + "=" +
                    URLEncoder.encode(token, "UTF-8");

            // The same encoded string goes both into the query and into the request body.
            // setDoOutput(true) lets the connection send a body.
            URL url = new URL("https://www.billpay.example/API/tv.php?" + data);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);

            // The body is written and flushed before getInputStream, because reading the reply
            // sends the request.
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            // only the last line of the reply is kept
            while ((line = reader.readLine()) != null) {

                response = line.toString();
            }
            // Success is a plain substring test on the kept line. Any other reply must be JSON
            // with a "description" key; if it is not, the JSONException ends in the catch below.
            if(response.contains("success")){
                // The toast, the new activity and finish() touch the UI, so they are posted from
                // this worker thread with runOnUiThread.
                this.runOnUiThread(new Runnable(){
                    public void run() {
                        Toast.makeText(TvActivity.this, "Subscription successful", Toast.LENGTH_SHORT).show();
                        startActivity(new Intent(TvActivity.this, HomePay2Activity.class));
                        progressDialog.dismiss();
                        finish();

                    }});
            }else{
                JSONObject responseError = new JSONObject(response.toString());
                String description = responseError.getString("description");

                showMessage(description);
                progressDialog.dismiss();
            }
            wr.close();
            reader.close();
        } catch (Exception e) {

            // Every exception lands here, including encoding, I/O and JSON errors. The
            // connectivity check only chooses the message: with no connected network it is
            // "connection error", otherwise "timeout".
            if(!isNetworkAvailable()) {
                showMessage("Network connection error");
                progressDialog.dismiss();

            }else{
                progressDialog.dismiss();
                showMessage("Network Connection Timeout");
            }

        }
    }


    /**
     * Returns false when there is no active network (getActiveNetworkInfo returns null) or when it
     * is not connected.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
    /**
     * Can be called from any thread, since the dialog is built inside runOnUiThread. The dialog
     * cannot be cancelled, so the user must press OK to close it.
     */
    public void showMessage(final String message){
        this.runOnUiThread(new Runnable(){
            public void run() {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(TvActivity.this);
                builder1.setMessage(message);
                builder1.setCancelable(false);
                builder1.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                AlertDialog alert11 = builder1.create();
                alert11.show();
            }});

    }
    /**
     * Runs on a worker thread. The decoder name is sent as "service" together with the card number
     * as "iuc". Every path dismisses the progress dialog.
     */
    public void validateCard(String siucard, final String decoder){
        // A missing preference gives an empty string, which is still sent.
        String username = preferences.getString("username", "");
        String token = preferences.getString("token", "");
        try {
            // Same encoding as submitTransaction, in the order username, token, service, iuc.
            String data = URLEncoder.encode("username", "UTF-8") + "=" +
                    URLEncoder.encode(username, "UTF-8");
            data += "&" + URLEncoder.encode("token", "UTF-8") + "=" +
                    URLEncoder.encode(token, "UTF-8");
            data += "&" + URLEncoder.encode("service", "UTF-8") + "=" +
                    URLEncoder.encode(decoder, "UTF-8");
            data += "&" + URLEncoder.encode("iuc", "UTF-8") + "=" +
                    URLEncoder.encode(siucard, "UTF-8");

            URL url = new URL("https://www.billpay.example/API/tv_check.php?" + data);
            URLConnection conn = url.openConnection();
            conn.setDoOutput(true);

            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            // Reset before reading, so a reply from an earlier validation is never reused. With an
            // empty body it stays "", and the JSON parse below fails into the catch.
            validationResponse = "";
            // only the last line of the reply is kept
            while ((line = reader.readLine()) != null) {

                validationResponse = line.toString();
            }
            // Parsing is left to handleValidationResponse on the UI thread. The dismiss call right
            // after the post runs on this worker thread.
            if(validationResponse.toString().contains("success")){
                this.runOnUiThread(new Runnable(){
                    public void run() {
                        handleValidationResponse(validationResponse.toString(), decoder);

                    }});
                progressDialog.dismiss();
            }else{
                JSONObject responseError = new JSONObject(validationResponse.toString());
                String description = responseError.getString("description");

                showMessage(description);
                progressDialog.dismiss();}
            wr.close();
            reader.close();
        } catch (Exception e) {

            // Same message choice as in submitTransaction. Only the timeout branch prints the
            // stack trace.
            if(!isNetworkAvailable()) {
                showMessage("Network connection error, Please try again");
                progressDialog.dismiss();

            }else{
                progressDialog.dismiss();
                showMessage("Network Connection Timeout, Please try again");
                e.printStackTrace();
            }


        }
    }

    /**
     * These two buttons are toggled as a pair. Validate stays visible until a card is validated,
     * and a decoder change or a card-length mismatch brings it back.
     */
    Button payButton;
    Button validateButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv);
        Toolbar toolbar = findViewById(R.id.toolbar);

        // A tap on the toolbar returns to HomePay2Activity and closes this screen, the same as the
        // back key.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TvActivity.this, HomePay2Activity.class));
                finish();
            }
        });
        // Keeps the soft keyboard hidden when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        payButton = findViewById(R.id.button5);
        validateButton = findViewById(R.id.button4);

        // Private preferences file that supplies the stored username and token.
        preferences = getSharedPreferences("smartmobilelink", MODE_PRIVATE);

        final EditText editText = findViewById(R.id.editText);
        decoderSpinner = findViewById(R.id.spinner);
        planSpinner = findViewById(R.id.spinner2);

        // A Spinner also calls onItemSelected for its first selection after layout, so the plan
        // list is filled right at start.
        decoderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {



                decoderSpinner = findViewById(R.id.spinner);



                // Plans are looked up by the decoder's display text. An empty list leaves the
                // current adapter on the plan spinner.
                List<String> categories = PlanStore.getPlans(TvActivity.this, decoderSpinner.getSelectedItem().toString());
                if(!categories.isEmpty()) {
                    // Creating adapter for spinner
                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(TvActivity.this,
                            R.layout.support_simple_spinner_dropdown_item, categories);

                    // attaching data adapter to spinner
                    planSpinner.setAdapter(dataAdapter);
                }

                // Any earlier validation is discarded, so pay cannot be used with a name found
                // under another decoder.
                payButton.setVisibility(View.INVISIBLE);
                validateButton.setVisibility(View.VISIBLE);
                EditText editText0 = findViewById(R.id.editText2);
                editText0.setText("");


            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Runs on each edit of the card number field, on the UI thread.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                decoderSpinner = findViewById(R.id.spinner);
                final String decoder = decoderSpinner.getSelectedItem().toString();

                // && binds tighter than ||, so each length pairs with its own decoder: 11
                // characters for startimes, 10 for dstv or gotv, ignoring case. For example,
                // typing the tenth digit with "DSTV" selected starts validation, while an eleventh
                // digit falls to the else branch and resets the screen.
                if (s.length() == 11 && decoder.equalsIgnoreCase("startimes") ||
                        s.length() == 10 && decoder.equalsIgnoreCase("dstv")||
                        s.length() == 10 && decoder.equalsIgnoreCase("gotv")) {
                    // A decoder entry containing "Select" counts as no selection, and the same
                    // goes for the plan spinner below.
                    if (decoderSpinner.getSelectedItem().toString().contains("Select")){


                        Toast.makeText(TvActivity.this, "Please select Decoder", Toast.LENGTH_SHORT).show();

                    }else if(planSpinner.getSelectedItem().toString().contains("Select")){


                        Toast.makeText(TvActivity.this, "Please a choose plan", Toast.LENGTH_SHORT).show();

                    }else {

                        // The dialog is created here on the UI thread. s is captured as final and
                        // turned into a string inside the worker.
                        progressDialog = ProgressDialog.show(TvActivity.this, "", "Validating....", true);
                        new Thread(new Runnable() {
                            public void run() {
                                validateCard(s.toString(), decoder);

                            }
                        }).start();

                    }

                }else{
                    // Any other length undoes a previous validation, so editing a validated number
                    // hides pay again.
                    payButton.setVisibility(View.INVISIBLE);
                    validateButton.setVisibility(View.VISIBLE);
                    EditText editText0 = findViewById(R.id.editText2);
                    editText0.setText("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Local checks run in order and stop at the first failure with a toast: the decoder and
        // the plan must not contain "Select", iuc needs at least 5 characters, and fullname and
        // cnumber need at least 2 each.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                decoderSpinner = findViewById(R.id.spinner);
                planSpinner = findViewById(R.id.spinner2);


                String decoder = decoderSpinner.getSelectedItem().toString();
                String package_ = planSpinner.getSelectedItem().toString();
                EditText editText0 = findViewById(R.id.editText);
                String iuc = editText0.getText().toString();
                EditText editText = findViewById(R.id.editText2);
                String fullname = editText.getText().toString();
                EditText editText3 = findViewById(R.id.editText3);
                String cnumber = editText3.getText().toString();


                if (decoder.contains("Select")) {

                    Toast.makeText(TvActivity.this, "Please select Decoder", Toast.LENGTH_SHORT).show();

                }else if (package_.contains("Select")) {

                    Toast.makeText(TvActivity.this, "Please select a plan", Toast.LENGTH_SHORT).show();

                }else if (iuc.length() < 5) {

                    Toast.makeText(TvActivity.this, "Invalid Smart Card Number.", Toast.LENGTH_SHORT).show();

                }else if (fullname.length() < 2) {

                    Toast.makeText(TvActivity.this, "Invalid Card Name!.", Toast.LENGTH_SHORT).show();

                }else if (cnumber.length() < 2) {

                    Toast.makeText(TvActivity.this, "Invalid Phone Number!.", Toast.LENGTH_SHORT).show();

                }else {
                    // Network work must stay off the UI thread. submitTransaction dismisses the
                    // dialog, and on success it also leaves the screen.
                    progressDialog = ProgressDialog.show(TvActivity.this, "", "Initiating Transaction....", true);
                    // Network work must stay off the UI thread, so submitTransaction runs here.
                    new Thread(new Runnable() {
                        public void run() {
                            submitTransaction();

                        }
                    }).start();

                }


            }
        });


        // Manual validation, with the same spinner checks as the text watcher but no length check.
        // The card number is read inside the worker thread.
        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                decoderSpinner = findViewById(R.id.spinner);
                final String decoder = decoderSpinner.getSelectedItem().toString();

                if (decoderSpinner.getSelectedItem().toString().contains("Select")){


                    Toast.makeText(TvActivity.this, "Please select Decoder", Toast.LENGTH_SHORT).show();

                }else if(planSpinner.getSelectedItem().toString().contains("Select")){


                    Toast.makeText(TvActivity.this, "Please a choose plan", Toast.LENGTH_SHORT).show();

                }else {

                    progressDialog = ProgressDialog.show(TvActivity.this, "", "Validating....", true);
                    new Thread(new Runnable() {
                        public void run() {
                            EditText editText = findViewById(R.id.editText);
                            validateCard(editText.getText().toString(), decoder);

                        }
                    }).start();
                }

            }
        });
    }
    /**
     * The back key returns to HomePay2Activity and finishes this screen. The method returns false
     * for every key, back included.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            startActivity(new Intent(TvActivity.this, HomePay2Activity.class));
            finish();
        }
        return false;
    }
}
