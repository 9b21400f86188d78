/*
 * Walks the app in one run, starting with the launcher's activity. It follows at most one activity
 * that this activity starts and closes it by its help_close button, then opens the settings from
 * the options menu, showing each screen in turn. Each show idles the main looper, prints the
 * visible non-empty texts depth-first and saves a PNG of the whole window drawn through native
 * graphics.
 */
package reader.meter.energy.gmail.com.energymeterreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app under Robolectric as Android would from the launcher, follows the activity it
 * starts, prints what each screen shows and writes a picture of each to target/. Not a test: run it
 * with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        final Activity main = start(launch);
        show(main, "meter");

        final Intent next = shadowOf(main).getNextStartedActivity();
        // Nothing is started when the help was already shown, and an intent without a component
        // can't be built by class name.
        if (next != null && next.getComponent() != null) {
            final Activity started = start(next);
            show(started, "help");
            started.findViewById(R.id.help_close).performClick();
            System.out.println("finished: " + started.isFinishing());
        }

        shadowOf(main).clickMenuItem(Menu.FIRST);
        show(main, "settings");
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // Loads the class named in the intent's component and builds it with that same intent, as
        // the system would.
        final Class<? extends Activity> type =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void show(Activity activity, String name) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        final View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + ")");
        print(root);
        // Sized from the decor view's layout; createBitmap rejects a zero width or height, so the
        // window must have been laid out.
        final Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // FileOutputStream needs the target directory to exist already.
        final String file = "target/screen-" + name + ".png";
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture: " + file);
    }

    private static void print(View view) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
