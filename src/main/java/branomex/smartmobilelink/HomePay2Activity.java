/*
 * Shows the signed-in user's home dashboard: wallet and commission balances, bank account details,
 * and a navigation drawer with profile data. Every view is first filled from the "smartmobilelink"
 * shared preferences, so the screen has values before any network reply arrives. When a username
 * is stored and a network is up, onCreate starts a worker thread in fetchAccountData, which hands
 * each response line to applyServerData on the UI thread. applyServerData refreshes the views,
 * writes the new balances and message back to the same preferences, and adds new data, TV, bill
 * and exam plans to PlanStore. showNotification reads the stored message, so it reflects the last
 * successful refresh.
 */
package branomex.smartmobilelink;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import store.PlanStore;
import store.ServicePlan;

import chukstem.smartmobilelink.R;

import customfonts.MyTextView_Roboto_Light;
import customfonts.MyTextView_Roboto_Regular;
import customfonts.TextViewSFProDisplayRegular;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomePay2Activity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Navigation drawer header. onCreate sets it before any click handler or applyServerData reads
     * it.
     */
    View headview;
    /**
     * Main-screen account detail views. They are looked up in onCreate and rewritten by
     * applyServerData after each refresh.
     */
    MyTextView_Roboto_Regular banknameview,accnameview,accnumberview;
    /**
     * Main-screen balance view. Inside onCreate a local String named wallet hides this field, so
     * the view is reached there through this.wallet.
     */
    MyTextView_Roboto_Light wallet;
    /**
     * Kept as a field so the close-button listener, which is created before the dialog exists, can
     * dismiss it later.
     */
    AlertDialog msgalert;
    private SharedPreferences prefs;
    /**
     * One editor created in onCreate and reused by applyServerData. Its commit writes
     * synchronously.
     */
    private SharedPreferences.Editor prefsEditor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        headview = navigationView.getHeaderView(0);
        prefs = getSharedPreferences("smartmobilelink", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        String username = prefs.getString("username", "");
        String firstname = prefs.getString("firstname", "");
        String email = prefs.getString("email", "");
        String number = prefs.getString("number", "");
        // Balances default to "0.00" until login or a refresh has stored real values.
        String wallet = prefs.getString("wallet", "0.00");
        String commission = prefs.getString("commission", "0.00");
        // An empty username means there is no session, so the user is sent to WelcomeActivity.
        // finish only schedules teardown, so the rest of onCreate still runs and fills the views.
        if(username.isEmpty()){
            Intent i = new Intent(this,WelcomeActivity.class);
            startActivity(i);
            finish();
        }else if(isNetworkConnected()){
            // The request runs off the main thread because Android throws
            // NetworkOnMainThreadException for network calls made there.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    fetchAccountData();
                }
            });
            t.start();
        }

        this.wallet = findViewById(R.id.wallet);
        this.wallet.setText("₦" + wallet);
        ImageView msg = findViewById(R.id.notification);

        msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotification(HomePay2Activity.this);
            }
        });
        ((MyTextView_Roboto_Regular)headview.findViewById(R.id.wallet)).setText("₦" + wallet);
        ((MyTextView_Roboto_Regular)headview.findViewById(R.id.commission)).setText("₦" + commission);

        ((MyTextView_Roboto_Regular)headview.findViewById(R.id.email)).setText(email);
        ((MyTextView_Roboto_Regular)headview.findViewById(R.id.number)).setText(number);

        ((MyTextView_Roboto_Regular)headview.findViewById(R.id.fullname)).setText(firstname);
        // This guard keeps substring(0,1) off an empty name, where it would throw. For example,
        // "ada" shows "A".
        if(!firstname.isEmpty()){
            ((MyTextView_Roboto_Regular)headview.findViewById(R.id.firstletter)).setText(firstname.toUpperCase().substring(0,1));
        }
        // Clears every key in the preference file, including the token and cached balances, then
        // opens LoginActivity. commit finishes writing before the next screen reads the file.
        LinearLayout logoutbtn1 = headview.findViewById(R.id.logout);
        logoutbtn1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences p = getSharedPreferences("smartmobilelink", Context.MODE_PRIVATE);
                p.edit().clear().commit();
                Intent i = new Intent(HomePay2Activity.this, LoginActivity.class);
                startActivity(i);
                finish();
            }
        });
        // Finishes this screen, so leaving the password screen does not return here through the
        // back stack.
        LinearLayout password = headview.findViewById(R.id.change_password);
        password.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(HomePay2Activity.this, Change_PasswordActivity.class);
                startActivity(i);
                finish();
            }
        });
        ImageView slide_out= findViewById(R.id.navbar);
        slide_out.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // A single button toggles the drawer from the start edge.
                if (drawer.isDrawerOpen(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START);
                } else {
                    drawer.openDrawer(Gravity.START);
                }

            }
        });


        headview.findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens an external help chat through whichever app handles ACTION_VIEW for this
                // link.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/+15550100123"));
                startActivity(browserIntent);
            }
        });

        ImageView fund2= findViewById(R.id.fund2);
        // A second logout control in the main layout. It behaves the same as the drawer entry:
        // clear the preferences, then go to LoginActivity.
        final LinearLayout logout = findViewById(R.id.logout);
        final LinearLayout fund = findViewById(R.id.fund);
        final LinearLayout tran = findViewById(R.id.transaction);
        final LinearLayout data = findViewById(R.id.data);
        final LinearLayout airtime = findViewById(R.id.airtime);
        final LinearLayout cable = findViewById(R.id.cable);
        // These stay empty until the first successful applyServerData has stored them.
        String bankname = prefs.getString("bankname", "");
        String accountname = prefs.getString("accountname", "");
        String accountnumber = prefs.getString("accountnumber", "");
        banknameview = findViewById(R.id.bankname);
        accnameview = findViewById(R.id.accountname);
        accnumberview = findViewById(R.id.accountnumber);


        banknameview.setText(bankname);
        accnameview.setText(accountname);
        accnumberview.setText(accountnumber);

        logout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences p = getSharedPreferences("smartmobilelink", Context.MODE_PRIVATE);
                p.edit().clear().commit();
                Intent i = new Intent(HomePay2Activity.this, LoginActivity.class);
                startActivity(i);
                finish();
            }
        });
        tran.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(HomePay2Activity.this, MyTransactionActivity.class);
                startActivity(i);
                finish();
            }
        });
        fund.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(HomePay2Activity.this, AddWalletBalanceActivity.class);
                startActivity(i);
                finish();
            }
        });
        data.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(HomePay2Activity.this, BuydataActivity.class);
                startActivity(i);
                finish();
            }
        });
        airtime.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(HomePay2Activity.this, BuyairtimeActivity.class);
                startActivity(i);
                finish();
            }
        });
        // Unlike the other tiles, this one does not finish, so back returns to this screen.
        cable.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(HomePay2Activity.this, TvActivity.class);
                startActivity(i);
            }
        });

        fund2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(HomePay2Activity.this, AddWalletBalanceActivity.class);
                startActivity(i);
                finish();
            }
        });

    }

    /**
     * Returns false, so no drawer item is marked selected and menu items trigger nothing here.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        return false;
    }
    /**
     * Runs on the worker thread. It sends username and token, in the query string and again as a
     * form-encoded body. Each response line is handed to applyServerData separately, so every line
     * must be a complete JSON object. Any exception ends the refresh and leaves the cached values
     * shown.
     */
    private void fetchAccountData() {
        try{
            String data = "";
            String token = prefs.getString("token", "");
            String username = prefs.getString("username", "");
            // URLEncoder turns a space into "+" and "&" into "%26". For example, "john doe"
            // becomes "john+doe", so a value cannot break the field list.
            data += URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(username, "UTF-8");
            data += "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(token, "UTF-8");
            URL url = new URL("https://www.payapp.example/API/query.php?username="+username+"&token="+token);
            URLConnection conn = url.openConnection();
            // Setting doOutput and then writing to the output stream makes the HTTP request a
            // POST.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // Get the server response
            String line = null;
            while ((line = reader.readLine()) != null) {
                // The line is copied into a final local so the anonymous Runnable can capture it.
                final String l = line.toString();
                // View updates are posted to the UI thread because Android views may only be
                // touched there.
                runOnUiThread(new Runnable() {
                    public void run() {
                        applyServerData(l);
                    }
                });
            }
            wr.close();
            reader.close();
        }catch (Exception e){

        }
    }
    /**
     * Reads up to five independent sections of one JSON response. Each section re-parses the
     * response in its own try, so a missing or malformed array skips only that section. Each
     * element also has its own try, so one bad entry skips only itself.
     */
    private void applyServerData(String response){
        // Opened before any of the find and insert calls below.
        PlanStore.open(HomePay2Activity.this);

        try {
            // If user_details holds several entries, each one overwrites the views and
            // preferences, so the last entry wins.
            JSONArray jsonobjects = new JSONObject(response).getJSONArray("user_details");
            for (int i = 0; i < jsonobjects.length(); i++) {
                try {

                    JSONObject json = jsonobjects.getJSONObject(i);
                    String wallet = json.getString("wallet");
                    String commission = json.getString("commission");
                    String bankname = json.getString("bankname");
                    String accountname = json.getString("accountname");
                    String accountnumber = json.getString("accountnumber");
                    String msg = json.getString("msg");
                    try{
                        this.wallet.setText("₦" + wallet);
                        ((MyTextView_Roboto_Regular)headview.findViewById(R.id.wallet)).setText("₦" + wallet);
                        ((MyTextView_Roboto_Regular)headview.findViewById(R.id.commission)).setText("₦" + commission);
                        banknameview.setText(bankname);
                        accnameview.setText(accountname);
                        accnumberview.setText(accountnumber);
                        // Persisted so the next onCreate shows these values before its own
                        // refresh, and so showNotification can read msg.
                        prefsEditor.putString("bankname", bankname);
                        prefsEditor.putString("accountname", accountname);
                        prefsEditor.putString("accountnumber", accountnumber);
                        prefsEditor.putString("wallet", wallet);
                        prefsEditor.putString("commission", commission);
                        prefsEditor.putString("msg", msg);
                        // commit writes synchronously on the UI thread before the next section is
                        // parsed.
                        prefsEditor.commit();

                    }catch (Exception e){
                    }
                } catch (Exception e) {
                }

            }}catch (Exception e1){

        }
        try {
            // Data plans. A missing "name", "size", "amount" or "code" skips that entry.
            JSONArray data = new JSONObject(response).getJSONArray("plan_details");
            for (int i = 0; i < data.length(); i++) {
                try {

                    JSONObject json = data.getJSONObject(i);
                    String network = json.getString("name");
                    String plan = json.getString("size");
                    String amount = json.getString("amount");
                    String pin = json.getString("code");
                    // Deduplicates by the plan's code: an entry is inserted only when find returns
                    // nothing for it. An existing entry with the same code is left as it is, so a
                    // changed amount is not picked up.
                    if (PlanStore.find(HomePay2Activity.this, pin).isEmpty()) {
                        // Arguments in order: the type tag "data", amount, network name, code and
                        // size.
                        PlanStore.insert(HomePay2Activity.this, new ServicePlan("data", amount, network, pin, plan));
                    }


                } catch (Exception e) {
                }

            }
        }catch (Exception e){

        }
        try {
            // TV plans are keyed by code like data plans, with gid in the last argument.
            JSONArray data = new JSONObject(response).getJSONArray("tv_details");
            for (int i = 0; i < data.length(); i++) {
                try {

                    JSONObject json = data.getJSONObject(i);
                    String tvname = json.getString("name");
                    String amount = json.getString("amount");
                    String pin = json.getString("code");
                    String gid = json.getString("gid");
                    if (PlanStore.find(HomePay2Activity.this, pin).isEmpty()) {
                        PlanStore.insert(HomePay2Activity.this, new ServicePlan("tv", amount, tvname, pin, gid));
                    }


                } catch (Exception e) {
                }

            }
        }catch (Exception e){}
        try {
            // Bills are keyed by name rather than code. The name fills both the third and fourth
            // arguments, and the code fills both the second and fifth.
            JSONArray data = new JSONObject(response).getJSONArray("bill_details");
            for (int i = 0; i < data.length(); i++) {
                try {

                    JSONObject json = data.getJSONObject(i);
                    String billname = json.getString("name");
                    String code = json.getString("code");
                    if (PlanStore.find(HomePay2Activity.this, billname).isEmpty()) {
                        PlanStore.insert(HomePay2Activity.this, new ServicePlan("bill", code, billname, billname, code));
                    }


                } catch (Exception e) {

                }

            }
        }catch (Exception e){}
        try {
            // Exams are keyed by exam_name. The scratch-card amount fills both the second and
            // fifth arguments.
            JSONArray data = new JSONObject(response).getJSONArray("exam_details");
            for (int i = 0; i < data.length(); i++) {
                try {

                    JSONObject json = data.getJSONObject(i);
                    String examname = json.getString("exam_name");
                    String amount = json.getString("scratch_card_amount");
                    if (PlanStore.find(HomePay2Activity.this, examname).isEmpty()) {
                        PlanStore.insert(HomePay2Activity.this, new ServicePlan("exam", amount, examname, examname, amount));
                    }


                } catch (Exception e) {

                }

            }
        }catch (Exception e){}
    }
    /**
     * Builds the message dialog from the msg layout. The stored message replaces the layout text
     * only when it is non-empty; otherwise the layout's own text shows. msgalert is assigned after
     * the close listener is attached, which works because a click can only come after show.
     */
    public void showNotification(Context c){
        final AlertDialog.Builder builder = new AlertDialog.Builder(c);
        LayoutInflater factory = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = factory.inflate(R.layout.msg, null);
        builder.setView(view);
        builder.setTitle("Notification");
        TextViewSFProDisplayRegular msgview = view.findViewById(R.id.msg);
        ImageView closebtn = view.findViewById(R.id.close);
        String msg = prefs.getString("msg", "");
        if (!msg.isEmpty()) {
            msgview.setText(msg);
        }


        closebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                msgalert.dismiss();
            }
        });
        msgalert = builder.create();
        msgalert.show();
    }
    /**
     * getActiveNetworkInfo returns null when no network is active, and that case counts as
     * offline.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();

    }
}
