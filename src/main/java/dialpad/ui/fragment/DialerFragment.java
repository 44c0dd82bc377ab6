/*
 * Inflates the dialer page and, on each tap of the call button, reads the number field and starts
 * a SkypeCallTask with it and false as its flag, where the home-screen shortcut passes true. The
 * typed text is passed exactly as entered; turning it into an international number is left to the
 * task.
 */
package dialpad.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velrario.skydialer.R;
import com.velrario.skydialer.favourites.SkypeCallTask;

/**
 * Dialer page: calls the typed number through Skype.
 */
public class DialerFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialer, container, false);
        // Declared final so the click listener can read it.
        final EditText numberText = (EditText) rootView.findViewById(R.id.dialer_number);

        rootView.findViewById(R.id.call_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time, not at view creation, so the call uses whatever was typed
                // last.
                String number = numberText.getText().toString();
                // An empty field places no call
                if (number.length() > 0)
                    new SkypeCallTask(getActivity(), number, false).execute();
            }
        });

        return rootView;
    }
}
