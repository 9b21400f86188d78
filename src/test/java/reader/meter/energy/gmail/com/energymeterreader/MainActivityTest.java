/*
 * Robolectric tests of app start: the launcher intent opens MainActivity on the meter screen, and
 * the help screen is started only while help_shown is unset, asking for the camera and setting the
 * flag when closed.
 */
package reader.meter.energy.gmail.com.energymeterreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launcherShowsTheMeterScreen() {
        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent comes from the manifest's launcher entry, so this checks that
        // MainActivity is the one declared there.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        final Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        assertEquals(context.getString(R.string.status_hold_on),
                ((TextView) activity.findViewById(R.id.status)).getText().toString());
        // The camera preview stays visible while the status says hold on.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cam_preview).getVisibility());
    }

    @Test
    public void helpShowsOnFirstStartOnly() {
        final Activity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fresh Robolectric preferences have no help_shown, so the first start launches the help
        // screen with request_permissions set.
        final Intent help = shadowOf(first).getNextStartedActivity();
        assertEquals(HelpScreenActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getBooleanExtra("request_permissions", false));

        final Activity helpScreen = Robolectric.buildActivity(HelpScreenActivity.class, help).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(helpScreen).getLastRequestedPermission().requestedPermissions[0]);
        helpScreen.findViewById(R.id.help_close).performClick();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("help_shown", false));
        assertEquals(Activity.RESULT_OK, shadowOf(helpScreen).getResultCode());
        assertTrue(helpScreen.isFinishing());
        // Empties the queue of started activities so the check below sees only what the second
        // start launches.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        final Activity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With help_shown now true, the second start launches nothing.
        assertNull(shadowOf(second).getNextStartedActivity());
    }
}
