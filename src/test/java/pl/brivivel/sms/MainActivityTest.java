/*
 * Drives the main screen under Robolectric against a local HTTP server, SerwerZastepczy, which
 * queues messages for a POST poll and serves files from a temporary folder. Each test stores the
 * address and port preferences and builds the activity, then advances the main looper with czekaj
 * while the app's threads poll the server, send SMS through the shadowed SmsManager and get
 * results back through pending intents. The update check reaches the same server through JVM-wide
 * proxy properties. tearDown destroys the activity before stopping the server and clears those
 * properties.
 */
package pl.brivivel.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import stubs.SerwerZastepczy;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Created afresh for every test on port 0, so the system picks a free port, read back through
     * serwer.port().
     */
    private SerwerZastepczy serwer;
    /**
     * Null until start runs, which tearDown checks before taking the activity down.
     */
    private ActivityController<MainActivity> kontroler;

    @Before
    public void setUp() throws Exception {
        serwer = new SerwerZastepczy(0, folder.getRoot());
    }

    @After
    public void tearDown() {
        if (kontroler != null)
            kontroler.pause().stop().destroy();
        serwer.zatrzymaj();
        // The proxy properties from startWithUpdateServer are JVM-wide, so clearing them keeps
        // later tests' connections direct.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private MainActivity start(String adres, int port) {
        // commit writes synchronously, so the values are in place before the activity is built. A
        // negative port stores an empty string, and with an empty address this is what the status
        // test expects to be reported as missing settings.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("adres_ip", adres).putString("port", port < 0 ? "" : String.valueOf(port)).commit();
        // setup runs create, start, postCreate, resume and visible. Idling the main looper then
        // runs the tasks posted during those steps.
        kontroler = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return kontroler.get();
    }

    // Runs the main looper's tasks one at a time, waiting for the app's threads, until the condition holds
    private static void czekaj(BooleanSupplier warunek) throws InterruptedException {
        ShadowLooper petla = ShadowLooper.shadowMainLooper();
        // Fails by assertion after 10 seconds. When the looper is idle, the pending work is on
        // another thread, so it sleeps 50 ms. Otherwise it runs one posted task, so the condition
        // is rechecked after every task.
        for (long koniec = System.currentTimeMillis() + 10000; !warunek.getAsBoolean(); ) {
            assertTrue(System.currentTimeMillis() < koniec);
            if (petla.isIdle())
                Thread.sleep(50);
            else
                petla.runOneTask();
        }
    }

    private static MenuItem status(MainActivity activity) {
        // The status item is looked up in the toolbar's menu.
        return ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.status);
    }

    private static int ikona(android.graphics.drawable.Drawable rysunek) {
        // Turns a drawable into the resource id it was created from, with 0 for no drawable, so
        // icons compare as plain ints.
        return rysunek == null ? 0 : shadowOf(rysunek).getCreatedFromResId();
    }

    private static String tekstStatusu(MainActivity activity) {
        // Clicking the status item is expected to show a toast, whose text is returned.
        shadowOf(activity).clickMenuItem(R.id.status);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startShowsScreenAndMenu() {
        MainActivity activity = start("", -1);
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.status));
        assertNotNull(toolbar.getMenu().findItem(R.id.action_settings));
        assertNotNull(activity.findViewById(R.id.txtMessage));
        assertNotNull(activity.findViewById(R.id.listaNumerow));
        assertNotNull(activity.findViewById(R.id.progresBar));
        assertEquals("Wyczyść", ((Button) activity.findViewById(R.id.btnWyczysc)).getText().toString());
        assertEquals("Zakończ", ((Button) activity.findViewById(R.id.btnZakoncz)).getText().toString());
    }

    @Test
    public void statusWithoutAddressAsksForIt() throws Exception {
        MainActivity activity = start("", -1);
        // The icon changes asynchronously, so the test waits for the warning icon before reading
        // the status text.
        czekaj(() -> ikona(status(activity).getIcon()) == R.drawable.wykrzyknik);
        String tekst = tekstStatusu(activity);
        assertTrue(tekst, tekst.startsWith("Lokalny adres: "));
        // The text begins with the local address and ends with the error entry, each entry closed
        // by a newline.
        assertTrue(tekst, tekst.endsWith("\nBłąd:Należy ustawić adres oraz numer portu\n"));
    }

    @Test
    public void pollingShowsConnectionAndItsLoss() throws Exception {
        MainActivity activity = start("127.0.0.1", serwer.port());
        // Reaching the server turns the icon to ok. Once the server stops, a later poll must fail,
        // switch the icon back to the warning and add an error entry.
        czekaj(() -> ikona(status(activity).getIcon()) == R.drawable.ok);
        assertTrue(tekstStatusu(activity).endsWith("\nINFO:Nawiązano połączenie z adresem: 127.0.0.1\n"));
        serwer.zatrzymaj();
        czekaj(() -> ikona(status(activity).getIcon()) == R.drawable.wykrzyknik);
        assertTrue(tekstStatusu(activity).contains("\nBłąd:"));
    }

    // Waits until the radio has been given this many SMS, and returns them in order
    private static List<ShadowSmsManager.TextSmsParams> wyslane(int ile) throws InterruptedException {
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        List<ShadowSmsManager.TextSmsParams> wyslane = new ArrayList<>();
        // The shadow remembers only the last message sent, so each check moves it into the list
        // and clears it. The next send can then be told apart from one already taken.
        czekaj(() -> {
            if (radio.getLastSentTextMessageParams() != null)
                wyslane.add(radio.getLastSentTextMessageParams());
            radio.clearLastSentTextMessageParams();
            return wyslane.size() == ile;
        });
        return wyslane;
    }

    @Test
    public void sendsMessagesAndShowsEachResult() throws Exception {
        MainActivity activity = start("127.0.0.1", serwer.port());
        // The first text holds Polish letters, & and %, which the server URL-encodes, so the test
        // checks that the app decodes it back exactly.
        serwer.dodaj("48600100200", "Zażółć gęślą jaźń & 100%");
        serwer.dodaj("48600100201", "Druga wiadomość");
        List<ShadowSmsManager.TextSmsParams> wyslane = wyslane(2);
        ListView lista = activity.findViewById(R.id.listaNumerow);
        Button wyczysc = activity.findViewById(R.id.btnWyczysc);
        Button zakoncz = activity.findViewById(R.id.btnZakoncz);
        assertEquals(2, lista.getAdapter().getCount());
        assertEquals("Zażółć gęślą jaźń & 100%", ((EditText) activity.findViewById(R.id.txtMessage)).getText().toString());
        // While results are pending, both buttons are disabled and the progress bar is
        // indeterminate.
        assertFalse(wyczysc.isEnabled() || zakoncz.isEnabled());
        assertTrue(((ProgressBar) activity.findViewById(R.id.progresBar)).isIndeterminate());

        ShadowSmsManager.TextSmsParams pierwszy = wyslane.get(0);
        ShadowSmsManager.TextSmsParams drugi = wyslane.get(1);
        // The server sends numbers without a plus, and the app is expected to prefix one.
        assertEquals("+48600100200", pierwszy.getDestinationAddress());
        assertEquals("Zażółć gęślą jaźń & 100%", pierwszy.getText());
        assertEquals("+48600100201", drugi.getDestinationAddress());
        assertEquals("Druga wiadomość", drugi.getText());

        // Firing the sent intents by hand plays the radio's part: one success, then a generic
        // failure. The buttons come back only after both results are in.
        pierwszy.getSentIntent().send(activity, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertFalse(wyczysc.isEnabled());
        drugi.getSentIntent().send(activity, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        ShadowLooper.idleMainLooper();

        assertTrue(wyczysc.isEnabled() && zakoncz.isEnabled());
        assertFalse(((ProgressBar) activity.findViewById(R.id.progresBar)).isIndeterminate());
        int[] ikony = new int[2];
        for (int i = 0; i < 2; i++) {
            android.view.View wiersz = lista.getAdapter().getView(i, null, lista);
            assertEquals(i == 0 ? "+48600100200" : "+48600100201", ((TextView) wiersz.findViewById(R.id.numer)).getText().toString());
            ikony[i] = ikona(((ImageView) wiersz.findViewById(R.id.ikona)).getDrawable());
        }
        // Row 0 shows ok and row 1 shows the error icon, matching the result codes sent.
        assertArrayEquals(new int[] {R.drawable.ok, R.drawable.blad}, ikony);
    }

    @Test
    public void resultsOfAnEarlierBatchStayOnItsRows() throws Exception {
        MainActivity activity = start("127.0.0.1", serwer.port());
        serwer.dodaj("48600100200", "A");
        serwer.dodaj("48600100201", "B");
        List<ShadowSmsManager.TextSmsParams> pierwsza = wyslane(2);
        serwer.dodaj("48600100202", "C");
        // A second batch of one message, C, arrives after the first, and the list then shows it as
        // row 0.
        ShadowSmsManager.TextSmsParams druga = wyslane(1).get(0);
        ListView lista = activity.findViewById(R.id.listaNumerow);
        // Receivers are counted before any result arrives, so the drop can be measured afterwards.
        int odbiorcy = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();

        // The first batch's results come late and out of order. They must not land on the current
        // rows, so row 0 keeps the failure reported for C.
        pierwsza.get(1).getSentIntent().send(activity, Activity.RESULT_OK, null);
        pierwsza.get(0).getSentIntent().send(activity, Activity.RESULT_OK, null);
        druga.getSentIntent().send(activity, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        druga.getDeliveryIntent().send(activity, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();

        assertEquals(R.drawable.blad, ikona(((ImageView) lista.getAdapter().getView(0, null, lista).findViewById(R.id.ikona)).getDrawable()));
        assertTrue(activity.findViewById(R.id.btnWyczysc).isEnabled());
        // Four fewer registered receivers are expected once these results are in.
        assertEquals(odbiorcy - 4, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    @Test
    public void settingsChangeWherePollingGoes() throws Exception {
        // Port 1 on localhost is expected to refuse connections, so the icon first turns to the
        // warning.
        MainActivity activity = start("127.0.0.1", 1);
        czekaj(() -> ikona(status(activity).getIcon()) == R.drawable.wykrzyknik);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        UstawieniaActivity ustawienia = Robolectric.buildActivity(UstawieniaActivity.class, intent).setup().get();
        ((EditTextPreference) ustawienia.findPreference("adres_ip")).setText("127.0.0.1");
        ((EditTextPreference) ustawienia.findPreference("port")).setText(String.valueOf(serwer.port()));
        // CANCELED is sent although the settings did change, so the app must reread the
        // preferences whatever the result code.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        czekaj(() -> ikona(status(activity).getIcon()) == R.drawable.ok);

        // The menu key is expected to open settings as well, started for a result.
        activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(UstawieniaActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void clearEmptiesListMessageAndProgress() throws Exception {
        MainActivity activity = start("127.0.0.1", serwer.port());
        serwer.dodaj("48600100200", "Tekst");
        ListView lista = activity.findViewById(R.id.listaNumerow);
        // The list is filled once its adapter is set.
        czekaj(() -> lista.getAdapter() != null);
        ProgressBar pasek = activity.findViewById(R.id.progresBar);
        // Progress is set by hand so that its reset to 0 by clearing can be seen.
        pasek.setMax(10);
        pasek.setProgress(5);
        activity.findViewById(R.id.btnWyczysc).performClick();
        // Clearing drops the adapter itself rather than emptying it.
        assertNull(lista.getAdapter());
        assertEquals("", ((EditText) activity.findViewById(R.id.txtMessage)).getText().toString());
        assertEquals(0, pasek.getProgress());
    }

    @Test
    public void backFinishes() {
        MainActivity activity = start("", -1);
        // Back is consumed (onKeyDown returns true) and finishes the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
    }

    private MainActivity startWithUpdateServer(String wersja) throws Exception {
        new File(folder.getRoot(), "android").mkdir();
        Files.writeString(folder.getRoot().toPath().resolve("android/wersja.ini"), wersja);
        Files.write(folder.getRoot().toPath().resolve("android/sms.apk"), new byte[] {1, 2, 3});
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(serwer.port()));
        // With an empty address, polling fails, and only the update check gets an answer from the
        // server.
        return start("", -1);
    }

    @Test
    public void newerVersionDownloadsAndInstalls() throws Exception {
        // Since "1" counts as the same version (sameVersionAsksNothing), "2" with a trailing
        // newline must count as newer and bring up the question dialog.
        MainActivity activity = startWithUpdateServer("2\n");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Jest dostępna nowa wersja. Chcesz pobrać i zainstalować?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] instalator = new Intent[1];
        // The one-element array lets the lambda keep the intent it found.
        czekaj(() -> (instalator[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        File apk = new File(Environment.getExternalStorageDirectory(), "sms.apk");
        // The apk must arrive byte for byte in external storage and be opened with ACTION_VIEW and
        // the package archive type.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(apk.toPath()));
        assertEquals(Intent.ACTION_VIEW, instalator[0].getAction());
        assertEquals("application/vnd.android.package-archive", instalator[0].getType());
        assertEquals(apk.getAbsolutePath(), instalator[0].getData().getPath());
    }

    @Test
    public void failedDownloadOpensNoInstaller() throws Exception {
        MainActivity activity = startWithUpdateServer("2");
        // Without the file, the server answers 404 for the apk, so the download fails.
        new File(folder.getRoot(), "android/sms.apk").delete();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two toasts are awaited, and the latest must report the download error; the progress bar
        // must stop and no installer may start.
        czekaj(() -> ShadowToast.shownToastCount() == 2);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Błąd pobierania"));
        assertFalse(((ProgressBar) activity.findViewById(R.id.progresBar)).isIndeterminate());
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void sameVersionAsksNothing() throws Exception {
        startWithUpdateServer("1");
        // A version equal to the app's shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
