/*
 * Shows a feedback form as a dialog and sends what the user enters to a form-response URL. On the
 * positive button, the click handler reads the name, email, mood and text from the dialog's views.
 * submitFeedback packs them with the installation id into query parameters, and sendPost issues
 * the POST on a new thread. A toast and an analytics event follow at once, without waiting for the
 * request, and the negative button cancels the dialog and logs its own event.
 */
package com.velrario.skydialer.feedback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.crash.FirebaseCrash;
import com.velrario.skydialer.R;
import com.velrario.skydialer.SkyDialer;
import com.velrario.skydialer.favourites.InstallationId;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class FeedbackDialog extends DialogFragment {

    private void submitFeedback(String name, String email, String mood, String feedback) {
        String url = "https://docs.google.com/forms/d/YOUR_FORM_ID/formResponse";

        // Every value travels as an encoded query parameter of the URL, so the POST body is empty;
        // the entry names must match the fields of the target form.
        Uri uri = Uri.parse(url).buildUpon().appendQueryParameter("entry.774287317", name).appendQueryParameter("entry.119934602", email)
                .appendQueryParameter("entry.1879060127", mood).appendQueryParameter("entry.1296587057", feedback)
                .appendQueryParameter("entry.1631199315", InstallationId.getInstallationId(getActivity())).build();

        sendPost(uri.toString());
    }


    /**
     * Starts a fresh thread for each call and ignores the response. Failures are reported to crash
     * reporting and printed, and the finally block shuts down the client's connections either way.
     */
    public void sendPost(final String url) {
        new Thread(new Runnable() {
            public void run() {
                HttpClient 	httpClient 	= new DefaultHttpClient();
                HttpPost 	httpPost 	= new HttpPost(url);

                try {
                    httpClient.execute(httpPost);
                } catch (Exception e) {
                    FirebaseCrash.report(e);
                    e.printStackTrace();
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }).start();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.fragment_feedback, null);
        builder.setView(view).setPositiveButton(R.string.provide_feedback, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The views are looked up through the shown dialog, which holds the layout
                // inflated below as its content view.
                Dialog d = getDialog();

                // Get users feedback
                EditText nameTxt = (EditText) d.findViewById(R.id.nameText);
                EditText emailTxt = (EditText) d.findViewById(R.id.emailText);
                RadioGroup radioGroup = (RadioGroup) d.findViewById(R.id.moodRadioGroup);
                int selectedMood = radioGroup.getCheckedRadioButtonId();
                // With no mood checked, the group returns -1, no view is found and the mood stays
                // "Neutral". A checked button must carry a tag, whose text becomes the mood.
                RadioButton selectedMoodValue = (RadioButton) d.findViewById(selectedMood);
                EditText feedbackTxt = (EditText) d.findViewById(R.id.feedbackText);

                // Extract the texts
                String name = nameTxt.getText().toString();
                String email = emailTxt.getText().toString();
                String mood = "Neutral";
                if(selectedMoodValue != null) {
                    mood = selectedMoodValue.getTag().toString();
                }
                String feedback = feedbackTxt.getText().toString();

                // Submit feedback
                submitFeedback(name, email, mood, feedback);
                // Shown straight after the thread is started, so it appears even if the submission
                // later fails.
                Toast.makeText(getActivity(), getActivity().getString(R.string.feedback_acknowledgement), Toast.LENGTH_LONG).show();

                SkyDialer.getInstance().getTracker(SkyDialer.TrackerId.APP_TRACKER)
                        .send(new HitBuilders.EventBuilder()
                        .setCategory("Feedback")
                        .setAction("Feedback Submitted")
                        .setLabel(mood)
                        .build());
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancels the dialog before logging, so the cancellation event is sent without any
                // form values.
                FeedbackDialog.this.getDialog().cancel();

                SkyDialer.getInstance().getTracker(SkyDialer.TrackerId.APP_TRACKER)
                        .send(new HitBuilders.EventBuilder()
                        .setCategory("Feedback")
                        .setAction("Feedback Cancelled")
                        .build());
            }
        });
        return builder.create();
    }

}
