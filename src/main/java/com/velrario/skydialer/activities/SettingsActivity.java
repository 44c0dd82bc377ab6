package com.velrario.skydialer.activities;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.velrario.skydialer.R;
import com.velrario.skydialer.favourites.ContactUtils;

/**
 * Settings: the default country code and whether favourite contacts open by themselves.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // The country code in use shows under its title.
        Preference countryCode = findPreference("DefaultCountryCode");
        // The summary starts from ContactUtils' value, then tracks each newly entered value.
        countryCode.setSummary(ContactUtils.getDefaultCountryCode(this));
        countryCode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets the preference store the value. False would keep the old
                // value under a summary showing the new one.
                preference.setSummary((String) newValue);
                return true;
            }
        });

        // Opened by a call that needs the country code
        if (getIntent().hasExtra("SetCountryCode"))
            Toast.makeText(this, R.string.set_country_code_msg, Toast.LENGTH_LONG).show();
    }
}
