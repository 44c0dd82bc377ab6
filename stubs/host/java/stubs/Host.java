// The phone that the app runs on here: sets up Robolectric (the Android host) with the stand-ins,
// for the start command and the tests.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

public class Host {
    /** Registers the contacts stand-in, filled from its data file. */
    public static ContactsStub installContacts() {
        return Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
    }

    /** Puts Skype of this version into the package manager; without it Skype is not installed. */
    public static void installSkype(String versionName) {
        PackageInfo skype = new PackageInfo();
        skype.packageName = "com.skype.raider";
        skype.versionName = versionName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(skype);
    }

    /**
     * Runs the main looper, pausing for background threads, until the condition holds or the time
     * is up; tells which.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(20);
        }
    }
}
