/*
 * Polls a configured server for text messages and sends each one as an SMS, showing every
 * recipient as a row whose icon follows the send and delivery reports. A background task posts
 * operacja=pobierzSMS every 500 ms while dziala is true and parses a JSON array of objects with
 * numer and tresc. It hands the list fill and each sendSMS call to the UI thread. Each send
 * registers two one-shot receivers that change the row icon, and licznikSMS counts sent reports
 * still due so the buttons are re-enabled after the last one. onCreate, onResume and a settings
 * change each replace the polling task.
 */
package pl.brivivel.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    Button btnZakoncz;
    Button btnWyczysc;
    /**
     * Log file opened in onCreate and closed in onDestroy; ustawTekstStatusu writes to it only
     * while debuguj is true.
     */
    FileOutputStream fos;
    EditText txtMessage;
    SharedPreferences sharedPref;
    ListView lista;
    public ProgressBar progressBar;
    private MyListViewAdapter adapter = null;
    private String adres_ip;
    private String port;
    /**
     * Loop condition of Komunikacja: cleared in onStop and onDestroy, set in onCreate and
     * onResume, so polling stops after the current pass while the activity is stopped.
     */
    private boolean dziala;
    private boolean debuguj;
    private MojeHttp http;
    /**
     * Rows of the latest batch; each batch replaces the array, and the adapter and the receivers
     * refer to it by index.
     */
    private RowBean[] RowBean_data;
    private Komunikacja watekKomunikacji = null;
    private Menu menuAplikacji = null;
    /**
     * Last status line, used to skip repeated writes to the log and shown by the status menu item;
     * it stays null until the first status is set with the menu present.
     */
    private String OstatniStatus;
    /**
     * Sent reports still expected: raised by the batch size before the sends and lowered once per
     * sent report.
     */
    private int licznikSMS;
    /**
     * Raised once per call so every send gets its own broadcast action names.
     */
    private int numerSMS;

    /**
     * Builds unique actions from numerSMS and the row index: if numerSMS was 3 and indeks is 2,
     * the actions are "SMS_SENT4_2" and "SMS_DELIVERED4_2", so each receiver's filter matches only
     * its own message.
     */
    private void sendSMS(final int indeks, final String phoneNumber, String message) {
        String SENT = "SMS_SENT" + (++numerSMS) + "_";
        String DELIVERED = "SMS_DELIVERED" + numerSMS + "_";
        // The array is captured now, so reports that arrive after a newer batch still mark rows of
        // the batch this message belongs to.
        final RowBean[] wiersze = RowBean_data;

        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
                new Intent(SENT + indeks).putExtra("TELEFON", phoneNumber).putExtra("INDEKS", indeks), 0);

        PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
                new Intent(DELIVERED + indeks).putExtra("TELEFON", phoneNumber).putExtra("INDEKS", indeks), 0);

        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int i = intent.getIntExtra("INDEKS", 0);
                // Result codes not listed here leave the icon unchanged, but the list is still
                // refreshed and the counter still drops.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        wiersze[i].icon = R.drawable.ok;
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        wiersze[i].icon = R.drawable.blad;
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        wiersze[i].icon = R.drawable.blad;
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        wiersze[i].icon = R.drawable.blad;
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        wiersze[i].icon = R.drawable.blad;
                        break;
                }
                adapter.notifyDataSetChanged();
                // Each receiver handles one report and then removes itself, so registrations do
                // not pile up across sends.
                unregisterReceiver(this);
                licznikSMS--;
                // Only the sent report of the last outstanding message re-enables the buttons and
                // stops the indeterminate progress bar.
                if (licznikSMS == 0)
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btnWyczysc.setEnabled(true);
                            btnZakoncz.setEnabled(true);
                            progressBar.setIndeterminate(false);
                        }
                    });
            }

        }, new IntentFilter(SENT + indeks));

        // Delivery reports only change the icon and do not touch licznikSMS, so the buttons depend
        // on sent reports alone.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int i = intent.getIntExtra("INDEKS", 0);
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        wiersze[i].icon = R.drawable.ok;
                        break;
                    case Activity.RESULT_CANCELED:
                        wiersze[i].icon = R.drawable.blad;
                        break;
                }
                adapter.notifyDataSetChanged();
                unregisterReceiver(this);
            }
        }, new IntentFilter(DELIVERED + indeks));

        SmsManager sms = SmsManager.getDefault();
        // Sending happens on the UI thread, which runSMS calls reach through runOnUiThread from
        // the polling task.
        sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // permitAll turns off StrictMode checks for this thread, so disk or network calls made on
        // the main thread are not reported.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        debuguj = false;
        try {
            // MODE_PRIVATE truncates the log on every start; if opening fails, fos stays null.
            fos = openFileOutput("log.txt", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Both settings default to empty, and PobierzSmsDoWyslania makes no request until both are
        // set.
        adres_ip = sharedPref.getString("adres_ip", "");
        port = sharedPref.getString("port", "");

        btnZakoncz = findViewById(R.id.btnZakoncz);
        btnWyczysc = findViewById(R.id.btnWyczysc);
        txtMessage = findViewById(R.id.txtMessage);
        lista = findViewById(R.id.listaNumerow);
        progressBar = findViewById(R.id.progresBar);

        btnZakoncz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // System.exit ends the whole process after finish, which stops the polling thread
                // along with the activity.
                System.exit(0);
            }
        });

        btnWyczysc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the view is cleared; RowBean_data and pending receivers keep the old batch.
                lista.setAdapter(null);
                txtMessage.setText("");
                progressBar.setMax(0);
                progressBar.setProgress(0);
            }
        });

        // Must be true before the task starts, or its loop ends on the first check.
        dziala = true;

        http = new MojeHttp();

        watekKomunikacji = new Komunikacja();
        watekKomunikacji.execute();

        Aktualizacje aktualizacje = new Aktualizacje();
        aktualizacje.sprawdzAktualizacje(MainActivity.this);

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so ustawTekstStatusu can change the status icon; status updates are skipped until
        // the menu exists.
        menuAplikacji = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);

        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.status:
                // Before any status has been recorded, OstatniStatus is null and the toast shows
                // "null" after the address.
                String status = "Lokalny adres: " + getLocalIpAddress() + "\n" + OstatniStatus;
                Toast.makeText(getBaseContext(), status, Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);

            case R.id.action_settings:
                Intent myIntent = new Intent(this, UstawieniaActivity.class);
                // The settings screen's return lands in onActivityResult, which reloads address
                // and port.
                startActivityForResult(myIntent, 0);
                sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Whenever either cached string is not the same object as the stored one, both are
        // reloaded and polling is restarted against the new server.
        if ((adres_ip != sharedPref.getString("adres_ip", "")) || (port != sharedPref.getString("port", ""))) {
            adres_ip = sharedPref.getString("adres_ip", "");
            port = sharedPref.getString("port", "");
            // cancel(true) interrupts the old thread; its sleep catches the interrupt and the loop
            // then sees isCancelled and ends.
            watekKomunikacji.cancel(true);
            watekKomunikacji = new Komunikacja();
            watekKomunikacji.execute();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent msg) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        // The menu key opens settings the same way as the toolbar action.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            Intent myIntent = new Intent(this, UstawieniaActivity.class);
            startActivityForResult(myIntent, 0);
            sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            return true;
        }

        return super.onKeyDown(keyCode, msg);
    }

    public void onDestroy() {
        super.onDestroy();
        dziala = false;
        try {
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onStop() {
        super.onStop();
        dziala = false;
    }

    protected void onResume() {
        super.onResume();
        dziala = true;
        // On first start this cancels the task started in onCreate and starts a new one, so only
        // one loop keeps polling.
        watekKomunikacji.cancel(true);
        watekKomunikacji = new Komunikacja();
        watekKomunikacji.execute();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        }
    }

    /**
     * Returns true only when the HTTP call reports success; otherwise tresc carries an error text
     * that the caller shows as a red status.
     */
    private boolean PobierzSmsDoWyslania(StringBuilder tresc) {
        boolean pobrano = false;
        // The buffer is cleared first, so it holds either the server reply or the error text,
        // never both.
        tresc.setLength(0);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("operacja", "pobierzSMS");
        if (("".equals(adres_ip) == false) && ("".equals(port) == false)) {
            try {
                URL url = new URL("http://" + adres_ip + ":" + port + "/");
                pobrano = http.pobierzZawartoscPliku(url, "POST", params, tresc);
            } catch (Exception e) {
                e.printStackTrace();
                tresc.append(e.getMessage());
            }
        } else
            tresc.append("Należy ustawić adres oraz numer portu");
        return pobrano;
    }

    private void ustawTekstStatusu(String Naglowek, String Komunikat, int Kolor) {
        if (menuAplikacji != null) {
            MenuItem item = menuAplikacji.findItem(R.id.status);
            // Only Color.RED selects the warning icon; any other colour shows the ok icon.
            if (Kolor == Color.RED)
                item.setIcon(getResources().getDrawable(R.drawable.wykrzyknik));
            else
                item.setIcon(getResources().getDrawable(R.drawable.ok));

            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            try {
                String tekst = Naglowek + ":" + Komunikat + "\n";
                // Identical statuses repeat every 500 ms, so only a changed line is stored and
                // logged.
                if (!tekst.equals(OstatniStatus)) {
                    OstatniStatus = tekst;
                    if (debuguj)
                        fos.write(tekst.getBytes());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    private void ustawListView(JSONArray telefonyDoWyslania) {
        try {
            // The array is sized to the batch, and its indices match the indices sendSMS receives.
            RowBean_data = new RowBean[telefonyDoWyslania.length()];
            if (telefonyDoWyslania.length() > 0) {
                // Shows the first entry's text, decoded as UTF-8, as the message for the whole
                // batch.
                txtMessage.setText(URLDecoder.decode(telefonyDoWyslania.getJSONObject(0).getString("tresc"), "UTF-8"));
            }
            for (int i = 0; i < telefonyDoWyslania.length(); i++) {

                JSONObject objekt = telefonyDoWyslania.getJSONObject(i);
                // A "+" is prepended, so numer "123" becomes "+123", matching the number sendSMS
                // uses.
                String numer = "+" + objekt.getString("numer");
                // Icon 0 marks a row with no report yet.
                RowBean_data[i] = new RowBean(0, numer);
            }
            adapter = new MyListViewAdapter(
                    this,
                    R.layout.row,
                    RowBean_data
            );
            lista.setAdapter(adapter);
        } catch (Exception e) {
            // A malformed entry is reported as a red status, and the list is not attached.
            ustawTekstStatusu("Błąd", e.getMessage(), Color.RED);
            e.printStackTrace();
        }
    }

    // Pobiera pierwszy adres urządzenia, który nie jest adresem pętli zwrotnej
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("IP Address", ex.toString());
        }
        // Returned when no non-loopback address exists or the lookup throws; the address may be
        // IPv4 or IPv6.
        return null;
    }

    /**
     * Polling loop that runs off the UI thread and sends every UI change through runOnUiThread.
     */
    private class Komunikacja extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {
            Thread.currentThread().setName(getClass().getSimpleName());
            while ((dziala == true) && (!isCancelled())) {
                try {
                    // The pause comes before each request, so the first poll starts half a second
                    // after the task begins.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                final StringBuilder odpowiedz = new StringBuilder();
                if (PobierzSmsDoWyslania(odpowiedz)) {
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ustawTekstStatusu("INFO", "Nawiązano połączenie z adresem: " + adres_ip, Color.GREEN);
                        }
                    });
                    // A successful but empty reply means nothing to send, and only the green
                    // status is shown.
                    if (!odpowiedz.toString().equals("")) {
                        try {
                            // Each element must have numer and tresc; a missing key or bad JSON
                            // goes to the catch below and is shown as a red status.
                            final JSONArray telefony = new JSONArray(odpowiedz.toString());

                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted before the send runnables, so the main thread raises
                                    // the counter and builds the rows before any sendSMS runs.
                                    licznikSMS += telefony.length();
                                    btnWyczysc.setEnabled(false);
                                    btnZakoncz.setEnabled(false);
                                    ustawListView(telefony);
                                    progressBar.setIndeterminate(true);
                                }
                            });

                            for (int i = 0; i < telefony.length(); i++) {
                                JSONObject objekt = telefony.getJSONObject(i);
                                final String numer = "+" + objekt.getString("numer");
                                // The one-argument decode uses the platform default charset,
                                // unlike the explicit UTF-8 in ustawListView.
                                final String tresc = URLDecoder.decode(objekt.getString("tresc"));
                                // A final copy of the loop index for the runnable; it names the
                                // same row ustawListView built at this position.
                                final int index = i;

                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendSMS(index, numer, tresc);
                                    }
                                });

                            }
                        } catch (final Exception e) {
                            e.printStackTrace();
                            MainActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ustawTekstStatusu("Błąd", "Wystąpił problem podczas połączenia: " + e.getMessage(), Color.RED);
                                }
                            });
                        }
                    }
                } else {
                    // odpowiedz now holds the error text from PobierzSmsDoWyslania or the failed
                    // HTTP call.
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ustawTekstStatusu("Błąd", odpowiedz.toString(), Color.RED);
                        }
                    });
                }

            }
            return null;
        }

        /**
         * Nothing runs after the loop ends, whether it was stopped by dziala or by cancellation.
         */
        @Override
        protected void onPostExecute(Void v) {
        }
    }
}
