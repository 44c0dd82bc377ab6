/*
 * Tests number formatting and call routing, mostly through ShortcutHandlerActivity, which starts a
 * SkypeCallTask for a given number and lets the test read the intent that task starts. The default
 * code is +44 from setup unless a test changes it. The cases cover the installed Skype's call URI,
 * the older app's main activity, a missing country code sending the user to settings, a missing
 * Skype sending calls to the store, and the dialer page.
 */
package com.velrario.skydialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.velrario.skydialer.activities.SettingsActivity;
import com.velrario.skydialer.activities.ShortcutHandlerActivity;
import com.velrario.skydialer.favourites.ContactUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;

public class CallTest extends AppTest {
    /** Launches a home-screen shortcut for the number; gives what it started. */
    private Intent shortcutCall(String number) throws InterruptedException {
        // setup runs onCreate, which starts the task; started() then waits because the call intent
        // may come later.
        Robolectric.buildActivity(ShortcutHandlerActivity.class, new Intent().putExtra("number", number)).setup();
        return started();
    }

    @Test
    public void shortcutLaunchPlacesTheCall() throws Exception {
        Intent call = shortcutCall("0161 496 0002");
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        // 0161 496 0002 loses its spaces and its trunk zero, giving 1614960002, and +44 is put in
        // front.
        assertEquals("skype:+441614960002?call", call.getDataString());
    }

    @Test
    public void numbersAreMadeInternational() throws Exception {
        // Formatting goes, a plus stays only at the start, and one trunk zero is dropped.
        assertEquals("skype:+442079460001?call", shortcutCall("+44 (20) 7946-0001").getDataString());
        // The second plus is dropped, so +44 7946+001 becomes +447946001.
        assertEquals("skype:+447946001?call", shortcutCall("+44 7946+001").getDataString());
        // Only one leading zero is removed: 0020 7946 becomes 0207946, which is appended to +44,
        // so 00 is not read as an international prefix under +44.
        assertEquals("skype:+440207946?call", shortcutCall("0020 7946").getDataString());
        // Text with letters is not a number and goes through unchanged as a Skype name.
        assertEquals("skype:brian.cole?call", shortcutCall("brian.cole").getDataString());
        // Under a +1 code, 011 is the international prefix; a code saved without a plus gets one.
        ContactUtils.setDefaultCountryCode(context, "1");
        // Under +1, 011 becomes the plus, so 011 44 20 7946 0001 turns into +442079460001 with no
        // +1 added.
        assertEquals("skype:+442079460001?call", shortcutCall("011 44 20 7946 0001").getDataString());
        // With no trunk zero to drop, 2125550100 just gains +1.
        assertEquals("skype:+12125550100?call", shortcutCall("212 555 0100").getDataString());
    }

    @Test
    public void skype7IsCalledThroughItsMainActivity() throws Exception {
        // Replaces the package installed in setup with an older build.
        Host.installSkype("7.40.0.104");
        Intent call = shortcutCall("07700 900001");
        // For this build the call is an ACTION_CALL to com.skype.raider.Main, and the URI has no
        // ?call suffix.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("com.skype.raider.Main", call.getComponent().getClassName());
        assertEquals("skype:+447700900001", call.getDataString());
    }

    @Test
    public void aLocalNumberWithNoCountryCodeOpensSettingsToAskForIt() throws Exception {
        // With no code saved, a local number cannot be made international.
        ContactUtils.setDefaultCountryCode(context, "");
        Intent settings = shortcutCall("020 7946 0001");
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings intent carries the SetCountryCode extra, so starting SettingsActivity with
        // it shows the toast.
        Robolectric.buildActivity(SettingsActivity.class, settings).setup();
        assertEquals(context.getString(R.string.set_country_code_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutSkypeTheStartPromptsAndCallsOpenTheStore() throws Exception {
        // Removing the package before launch makes onCreate's install prompt appear.
        shadowOf(context.getPackageManager()).removePackage("com.skype.raider");
        launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.skype_not_found), shadowOf(prompt).getTitle().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=com.skype.raider", started().getDataString());

        // After removal, a call also goes to the store page instead of Skype.
        assertEquals("market://details?id=com.skype.raider", shortcutCall("020 7946 0001").getDataString());
    }

    @Test
    public void dialerCallsTheTypedNumber() throws Exception {
        launch();
        pager().setCurrentItem(2);
        EditText number = (EditText) page(2).findViewById(R.id.dialer_number);
        // Tapping with the field empty must show no dialog and start nothing.
        page(2).findViewById(R.id.call_button).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(context).getNextStartedActivity());

        number.setText("020 7946 0001");
        page(2).findViewById(R.id.call_button).performClick();
        assertEquals("skype:+442079460001?call", started().getDataString());
    }
}
