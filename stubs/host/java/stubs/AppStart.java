// The start command (see the README): launches ContactList as Android would, with the Application
// from the manifest, on Robolectric with the stand-ins: the contacts from the data file, Skype 8
// installed, and the IP lookup answering GB for this machine. It shows each page, then the
// settings, writing a PNG of each under target/start and printing the text each one shows.
package stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velrario.skydialer.R;
import com.velrario.skydialer.activities.ContactList;
import com.velrario.skydialer.activities.SettingsActivity;
import com.velrario.skydialer.favourites.ContactUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoDecoding.class)
public class AppStart {
    private static final File OUT = new File("target/start");

    @Test
    public void start() throws Exception {
        IpLookupServer lookup = new IpLookupServer(Map.of("127.0.0.1", "GB"));
        lookup.proxyHere();
        Host.installContacts();
        Host.installSkype("8.110.0.218");
        OUT.mkdirs();

        final ContactList app = Robolectric.buildActivity(ContactList.class).setup().get();
        final ViewPager pager = (ViewPager) app.findViewById(R.id.pager);
        final FragmentPagerAdapter pages = (FragmentPagerAdapter) pager.getAdapter();
        final ListView contacts = (ListView) pages.getItem(1).getView().findViewById(R.id.address_list);
        Host.waitFor(() -> ContactUtils.getDefaultCountryCode(app).length() > 0 && contacts.getCount() > 0, 10000);

        for (int page = 0; page < pages.getCount(); page++) {
            pager.setCurrentItem(page, false);
            Host.waitFor(() -> false, 1000);
            View shown = pages.getItem(page).getView();
            show(app, "page" + page, pages.getPageTitle(page), shown);
        }

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Host.waitFor(() -> false, 500);
        show(settings, "settings", settings.getTitle(), settings.getWindow().getDecorView());
        lookup.stop();
    }

    private static void show(Activity activity, String name, CharSequence title, View shown) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(OUT, name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(shown, texts);
        System.out.println("[" + title + "] " + png.getAbsolutePath() + "\n    shows: " + String.join(" | ", texts));
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
    }
}
