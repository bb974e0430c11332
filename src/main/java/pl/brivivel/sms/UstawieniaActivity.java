/*
 * Shows the preference screen defined in the ustawienia XML resource, kept in default shared
 * preferences.
 */
package pl.brivivel.sms;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class UstawieniaActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.ustawienia);
    }
}
