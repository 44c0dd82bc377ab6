/*
 * Drives the settings screen, the startup country detection and the feedback dialog through
 * Robolectric, and checks what each leaves in shared preferences, toasts and logs. The tests use
 * context, app, launch, lookup, countryByAddress and waitFor from AppTest, and idle the main
 * looper so that dialog clicks and background answers take effect before each assertion.
 */
package com.velrario.skydialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.velrario.skydialer.activities.SettingsActivity;
import com.velrario.skydialer.favourites.ContactUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

public class SettingsTest extends AppTest {
    @Test
    public void settingsSaveTheCountryCodeAndAutoExpand() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.getListView();
        EditTextPreference code = (EditTextPreference) settings.findPreference("DefaultCountryCode");
        // The test expects the code to read +44 before anything is edited.
        assertEquals("+44", code.getSummary());

        // Row 0 opens the country-code dialog. The later click on row 1 is expected to turn the
        // auto-expand option from off to on, as the last assertion checks.
        list.performItemClick(null, 0, 0);
        code.getEditText().setText("+353");
        ((AlertDialog) code.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog's dismissal and the save before the next click. Without it, the
        // preference could still be unsaved when the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(null, 1, 1);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        assertEquals("+353", prefs.getString("DefaultCountryCode", null));
        // The summary follows the saved value, not just the default.
        assertEquals("+353", code.getSummary());
        assertTrue(prefs.getBoolean("AutoExpandFavourites", false));
    }

    @Test
    public void theCountryCodeIsDetectedOnlyWhenNoneIsSet() throws Exception {
        ContactUtils.setDefaultCountryCode(context, "");
        countryByAddress.put("127.0.0.1", "GB");
        launch();
        // With no code stored and the loopback address mapped to GB, launching should store +44
        // from the lookup's answer.
        waitFor(() -> ContactUtils.getDefaultCountryCode(context).equals("+44"));

        ContactUtils.setDefaultCountryCode(context, "+1");
        launch();
        // The second answer shows that the lookup still ran. The extra half second gives a late
        // write time to land before the test checks that +1 survived.
        waitFor(() -> lookup.answered() == 2);
        Host.waitFor(() -> false, 500);
        assertEquals("+1", ContactUtils.getDefaultCountryCode(context));

        // A failure answer, for an address the lookup doesn't know, changes nothing.
        ContactUtils.setDefaultCountryCode(context, "");
        // With the table empty, the lookup server answers with a failure that has no countryCode.
        countryByAddress.clear();
        launch();
        waitFor(() -> lookup.answered() == 3);
        Host.waitFor(() -> false, 500);
        assertEquals("", ContactUtils.getDefaultCountryCode(context));
    }

    @Test
    public void feedbackIsAcknowledgedAndAFailedPostIsReported() throws Exception {
        launch();
        shadowOf(app).clickMenuItem(R.id.action_feedback);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) feedback.findViewById(R.id.nameText)).setText("Ann");
        ((EditText) feedback.findViewById(R.id.emailText)).setText("ann@example.com");
        // The sad mood is expected to show up as el=Sad in the GAv4 analytics log.
        feedback.findViewById(R.id.mood_sad).performClick();
        ((EditText) feedback.findViewById(R.id.feedbackText)).setText("Works well");
        feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(context.getString(R.string.feedback_acknowledgement), ShadowToast.getTextOfLatestToast());
        // A FirebaseCrash log line marks the failed post as reported. The activity must still be
        // open afterwards.
        waitFor(() -> !ShadowLog.getLogsForTag("FirebaseCrash").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("GAv4").stream().anyMatch(log -> log.msg.contains("el=Sad")));
        assertFalse(app.isFinishing());
    }
}
