package reader.meter.energy.gmail.com.energymeterreader;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * Plays the phone for MainActivity's meter screen: the accelerometer, the preview surface, the
 * camera's NV21 frames and the draw pass that Robolectric leaves out.
 */
final class MeterScreen {

    static final int DARK = 16;
    static final int BRIGHT = 255;

    final MainActivity activity;
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private final Camera camera;
    private final View analyzer;
    private long lastFlashMillis;

    /** Starts MainActivity with the help already shown and the given settings (key, value pairs). */
    MeterScreen(Object... settings) {
        final Context context = RuntimeEnvironment.getApplication();
        final SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("help_shown", true);
        // Settings alternate key, value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) {
            // A value that is neither Boolean nor String throws ClassCastException.
            if (settings[i + 1] instanceof Boolean) editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            else editor.putString((String) settings[i], (String) settings[i + 1]);
        }
        // commit() writes at once, so the activity built below already sees these settings.
        editor.commit();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the activity is built, so it exists when the screen
        // asks for one.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        final SurfaceView preview = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.cam_preview)).getChildAt(0);
        final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Robolectric never creates the surface; calling the callbacks by hand makes the preview
        // act as on a real 480 by 640 surface.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 640);
        }
        // Read from the preview's private field named camera; renaming that field breaks every
        // test using this class.
        camera = ReflectionHelpers.getField(preview, "camera");

        final ViewGroup content = activity.findViewById(android.R.id.content);
        View found = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            // Matched by simple class name; with no match analyzer stays null and frame() throws
            // NullPointerException.
            if (content.getChildAt(i).getClass().getSimpleName().equals("FrameAnalyzerView")) found = content.getChildAt(i);
        }
        analyzer = found;
    }

    /** Sends an accelerometer Z value; the app samples it at most every 500 ms. */
    void tilt(float z) {
        // 600 ms is longer than the 500 ms sampling gap, so every call is taken.
        SystemClock.sleep(600);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, 0, z}).build());
    }

    /** One preview frame of even luma, then the draw pass that analyses it. */
    void frame(int luma) {
        // Only BRIGHT counts as a flash, and its time is taken before the frame, so periods run
        // from one flash's start to the next.
        if (luma == BRIGHT) lastFlashMillis = SystemClock.uptimeMillis();
        final Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 is a full Y plane followed by interleaved chroma at quarter size: for 640 by 480,
        // 307200 + 153600 = 460800 bytes.
        final byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(nv21, 0, size.width * size.height, (byte) luma);
        // 128 is neutral chroma, so only the luma differs between frames.
        Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        shadowOf(camera).invokePreviewCallback(nv21);
        // The analysis runs in the draw pass, which Robolectric does not perform itself; a 1x1
        // bitmap is enough to call it.
        analyzer.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A steady phone over a dark meter: the screen goes to scanning and takes its baseline. */
    void startScanning() {
        tilt(0);
        frame(DARK);
        frame(DARK);
    }

    /** Dark frames until the given time after the last flash, then a flash. */
    void flashAfter(long periodMillis) {
        // A dark frame between flashes, so the next bright frame is a new pulse and not the
        // previous one still lit.
        frame(DARK);
        // Each frame's redraw moves Robolectric's clock on too.
        SystemClock.sleep(lastFlashMillis + periodMillis - SystemClock.uptimeMillis());
        frame(BRIGHT);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
