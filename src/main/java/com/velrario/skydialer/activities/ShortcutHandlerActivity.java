package com.velrario.skydialer.activities;

import android.app.Activity;
import android.os.Bundle;

import com.velrario.skydialer.favourites.SkypeCallTask;

/**
 * Target of a home-screen shortcut: calls the shortcut's number, then finishes after a success.
 */
public class ShortcutHandlerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This key must match the extra that the shortcut intent is built with.
        String number = getIntent().getStringExtra("number");
        // The dialer passes false here.
        new SkypeCallTask(this, number, true).execute();
    }
}
