/*
 * Places a call through the Skype app as an AsyncTask wrapped in a progress dialog. onPreExecute
 * shows the dialog and doInBackground runs placeCall through runCall. onPostExecute then either
 * reports failure at once or, after a 3-second delay on a shared single-thread scheduler,
 * dismisses the dialog and may finish the calling Activity. placeCall turns plain numbers into
 * international form using the stored default country code, then picks the launch style from the
 * installed Skype major version; when Skype is absent it opens the market page instead. The dialog
 * field is set in onPreExecute and read in onPostExecute, so that order is required.
 */
package com.velrario.skydialer.favourites;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.velrario.skydialer.R;
import com.velrario.skydialer.activities.SettingsActivity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SkypeCallTask extends AsyncTask<String, Void, Object> {
    /**
     * The executor is static, so every task's delayed dismissal shares this one thread and runs in
     * scheduling order.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private Context context;
    private String number;
    private boolean finishOnSuccess;
    private ProgressDialog progressDialog = null;

    public SkypeCallTask(Context context, String number, boolean finishOnSuccess) {

        this.context = context;
        this.number = number;
        this.finishOnSuccess = finishOnSuccess;
    }

    public static void promptInstallSkype(final Context context) {
        int skypeVersion = getSkypeMajorVersion(context);
        // The dialog shows only when getSkypeMajorVersion reports 0, meaning the package is
        // missing or its version name could not be read. Otherwise nothing happens.
        if (skypeVersion == 0) {
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.skype_not_found))
                    .setMessage(context.getString(R.string.skype_not_found_msg))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            openSkypeInMarket(context);
                        }
                    })
                    .setNegativeButton(context.getString(R.string.no), null)
                    .show();
        }
    }

    private boolean placeCall(Context context, String number) {
        String phone_data = "skype:";
        String formattedNumber = number;
        boolean result;
        int skypeVersion = getSkypeMajorVersion(context);

        if (skypeVersion != 0) {

            // Anything containing a letter, such as a Skype handle, is passed through without
            // formatting.
            if (!number.matches(".*[a-zA-Z]+.*")) {

                // Only digits and a leading '+' are kept: '(020) 555-1234' becomes '0205551234'.
                formattedNumber = number.replaceAll("(?!^)\\+|[^+\\d]+", "");

                if (!formattedNumber.startsWith("+")) {
                    String defaultCountryCode = ContactUtils.getDefaultCountryCode(context);
                    // Without a country code the settings screen opens and true is returned, so
                    // onPostExecute treats this as success and shows no failure toast.
                    if (defaultCountryCode.length() == 0) {
                        openSettingsForCountryCode(context);
                        return true;
                    }

                    defaultCountryCode = defaultCountryCode.replaceAll("(?!^)\\+|[^+\\d]+", "");

                    if (!defaultCountryCode.startsWith("+"))
                        defaultCountryCode = "+" + defaultCountryCode;

                    // For a +1 code the 011 prefix is replaced by '+', so '01144205551234' becomes
                    // '+44205551234'. Otherwise one leading 0 is dropped and the code is prefixed,
                    // so '0205551234' with code '44' becomes '+44205551234'.
                    if (defaultCountryCode.startsWith("+1") && formattedNumber.startsWith("011")) {
                        formattedNumber = "+" + formattedNumber.substring(3);
                    } else {

                        if (formattedNumber.startsWith("0"))
                            formattedNumber = formattedNumber.substring(1);

                        formattedNumber = defaultCountryCode + formattedNumber;

                    }
                }
            }

            // Version 7 gets an explicit ACTION_CALL to the Skype main activity with
            // 'skype:<number>'. Other versions get a generic VIEW of 'skype:<number>?call'.
            if (skypeVersion == 7) {
                phone_data += formattedNumber;
                result = startSkypeCall(context, phone_data);
            } else {
                phone_data += formattedNumber + "?call";
                result = openSkypeUri(context, phone_data);
            }
        } else
            result = openSkypeInMarket(context);

        return result;
    }

    private boolean startSkypeCall(Context context, String skypeUriString) {
        Uri skypeUri = Uri.parse(skypeUriString);
        Intent intent = new Intent(Intent.ACTION_CALL, skypeUri);
        intent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    private static int getSkypeMajorVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            String version = manager.getPackageInfo("com.skype.raider", PackageManager.GET_ACTIVITIES).versionName;
            // Only a leading '7' maps to 7; any other first character, such as '8' or '1', is
            // treated as 8. A missing package or an empty or null version name throws, which is
            // logged, reported and returns 0.
            char major = version.charAt(0);
            return (major == '7') ? 7 : 8;
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, "SkypeInteraction", "Error in getSkypeClientVersion");
            FirebaseCrash.report(e);
            return 0;
        }
    }

    private boolean openSkypeUri(Context context, String skypeUriString) {
        Uri skypeUri = Uri.parse(skypeUriString);
        Intent intent = new Intent(Intent.ACTION_VIEW, skypeUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
        return true;
    }

    private static boolean openSkypeInMarket(Context context) {
        Uri marketUri = Uri.parse("market://details?id=com.skype.raider");
        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            FirebaseCrash.report(e);
            return false;
        }
    }

    private void openSettingsForCountryCode(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("SetCountryCode", 100);
        intent.putExtras(bundle);

        context.startActivity(intent);
    }

    /**
     * Arguments passed to execute are not read; the number comes from the constructor. Any
     * exception is reported and turned into false.
     */
    protected Object runCall(String... params) {
        try {
            return placeCall(context, number);
        } catch (Exception e) {
            FirebaseCrash.logcat(Log.ERROR, "SkypeInteraction", "Error Starting Skype");
            FirebaseCrash.report(e);
            return false;
        }
    }

    @Override
    protected Object doInBackground(String... objects) {
        return runCall(objects);
    }

    @Override
    protected void onPostExecute(Object obj) {
        super.onPostExecute(obj);
        // runCall only ever returns a boxed boolean, so this cast holds.
        boolean result = (Boolean) obj;
        if (!result) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            Toast.makeText(context, context.getString(R.string.skype_start_failed), Toast.LENGTH_LONG).show();
        } else {

            Runnable r = new Runnable() {
                public void run() {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    if (finishOnSuccess && context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            };

            // On success the dialog stays up for 3 seconds. The runnable then dismisses it and, if
            // finishOnSuccess was set and the context is an Activity, finishes that Activity.
            executor.schedule(r, 3, TimeUnit.SECONDS);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is indeterminate and not cancelable, so it stays until onPostExecute or the
        // delayed runnable dismisses it.
        progressDialog = ProgressDialog.show(context, context.getString(R.string.working), context.getString(R.string.initiating_skype_call), true, false);
    }
}
