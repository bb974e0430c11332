/*
 * Checks a remote version number against the installed package's versionCode and, when the remote
 * one is higher, shows itself as a yes/no dialog. Choosing yes starts a background thread that
 * downloads an APK to external storage and then opens the package installer on it.
 * sprawdzAktualizacje must run first, because it sets parent, which the download thread uses for
 * toasts, the progress bar and starting the installer. The fields url and path are shared between
 * the click handler and the download thread.
 */
package pl.brivivel.sms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class Aktualizacje extends DialogFragment {
    /**
     * Set by the positive button just before the download thread starts, and read by that thread.
     */
    String url;
    /**
     * Written by the download thread and read again when the installer intent is built.
     */
    String path;
    /**
     * Assigned in sprawdzAktualizacje; the dialog and the download both depend on it being set.
     */
    MainActivity parent;

    /**
     * Runs on a worker thread, so every toast and progress-bar change is posted to the parent's UI
     * thread through runOnUiThread.
     */
    private class PobieranieAktualizacji implements Runnable {
        @Override
        public void run() {
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(parent, "Rozpoczynam pobieranie", Toast.LENGTH_SHORT).show();
                    parent.progressBar.setIndeterminate(true);
                }
            });
            // The file name is fixed, so each download replaces the previous file.
            path = Environment.getExternalStorageDirectory() + "/sms.apk";

            try {
                URL u = new URL(url);
                URLConnection connection = u.openConnection();
                connection.connect();
                InputStream input = new BufferedInputStream(u.openStream());
                OutputStream output = new FileOutputStream(path);

                // Copies in chunks of up to 1024 bytes; read returns -1 at end of stream, and only
                // count bytes are written because the last chunk is usually shorter.
                byte data[] = new byte[1024];
                int count;
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (final Exception e) {
                e.printStackTrace();
                parent.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        parent.progressBar.setIndeterminate(false);
                        Toast.makeText(parent, "Błąd pobierania: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
                return;
            }
            parent.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    parent.progressBar.setIndeterminate(false);
                    Toast.makeText(parent, "Zakończyłem pobieranie", Toast.LENGTH_SHORT).show();
                }
            });
            // An ACTION_VIEW intent with the APK MIME type opens the installer; NEW_TASK is needed
            // because it is started from the application context rather than an activity.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            parent.getApplication().startActivity(intent);


        }

    }

    public void sprawdzAktualizacje(MainActivity p) {
        parent = p;
        MojeHttp polaczenie = new MojeHttp();
        StringBuilder sb = new StringBuilder();
        try {
            // The body must be a bare integer: if the server returns 12 and versionCode is 11, the
            // dialog appears; if it returns 11, nothing happens. Text that parseInt rejects is
            // caught below and no dialog is shown.
            if (polaczenie.pobierzZawartoscPliku(new URL("http://updates.example/android/wersja.ini"), "GET", null, sb)) {

                String wersja = sb.toString();

                PackageInfo info = parent.getPackageManager().getPackageInfo("pl.brivivel.sms", 0);

                if (Integer.parseInt(wersja) > info.versionCode) {
                    show(p.getFragmentManager(), "Pytanie");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage("Jest dostępna nowa wersja. Chcesz pobrać i zainstalować?")
                .setPositiveButton("Tak", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Assigned before the thread starts so the runnable sees it.
                        url = "http://updates.example/android/sms.apk";
                        (new Thread(new PobieranieAktualizacji())).start();
                    }
                })
                .setNegativeButton("Nie", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
