/*
 * Robolectric tests of the meter screen, driven through MeterScreen's fake sensor, camera and draw
 * pass. A manual reading opens a dialog with rate and cost whose OK button saves the rate and note
 * to ReadingHistory, while Cancel saves nothing. A missing or unparsable price drops the cost
 * line, scanning waits for a steady phone and a dark baseline, and continuous mode updates the
 * result views on each flash.
 */
package reader.meter.energy.gmail.com.energymeterreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import history.ReadingHistory;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MeterReadingFragmentTest {

    @Test
    public void aReadingShowsRateAndCostAndSavesItsNote() {
        final MeterScreen screen = new MeterScreen();
        final AlertDialog dialog = reading(screen);
        // From the 3600 ms period: 3600 s per hour divided by 3.6 s gives 1000 pulses an hour,
        // which at 1000 pulses per kWh is 1.0 kWh per hour; the cost line follows after an empty
        // line.
        assertEquals(screen.activity.getString(R.string.the_hourly_decoding) + "\n1.0 "
                + screen.activity.getString(R.string.kwh_per_hour) + "\n\n"
                + screen.activity.getString(R.string.the_daily_cost) + "\n1.2 "
                + screen.activity.getString(R.string.spinner_eur), message(dialog));
        // The camera preview is hidden while the dialog is up and shown again after either button.
        assertEquals(View.GONE, screen.activity.findViewById(R.id.cam_preview).getVisibility());

        noteField(dialog.getWindow().getDecorView()).setText("kettle on");
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        // The REAL column is read back with getDouble, so 1.0 prints as "1.0" before the note.
        assertEquals(List.of("1.0 kettle on"), savedReadings(screen));
        assertEquals(screen.activity.getString(R.string.reading_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.cam_preview).getVisibility());
    }

    @Test
    public void cancelStoresNothing() {
        final MeterScreen screen = new MeterScreen();
        click(reading(screen), DialogInterface.BUTTON_NEGATIVE);

        assertEquals(List.of(), savedReadings(screen));
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.cam_preview).getVisibility());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.status).getVisibility());
    }

    @Test
    public void anEmptyOrUnparsablePriceLeavesTheCostOut() {
        final MeterScreen screen = new MeterScreen("price_per_kwh", "");
        final String expected = screen.activity.getString(R.string.the_hourly_decoding) + "\n1.0 "
                + screen.activity.getString(R.string.kwh_per_hour);
        final AlertDialog dialog = reading(screen);
        assertEquals(expected, message(dialog));
        click(dialog, DialogInterface.BUTTON_NEGATIVE);

        // A comma decimal is treated as unparsable, giving the same message as an empty price.
        PreferenceManager.getDefaultSharedPreferences(screen.activity).edit().putString("price_per_kwh", "5,0").commit();
        assertEquals(expected, message(reading(screen)));
    }

    @Test
    public void scanningWaitsForASteadyPhoneAndADarkMeter() {
        final MeterScreen screen = new MeterScreen();
        screen.tilt(9.8f);
        screen.frame(MeterScreen.DARK);
        screen.frame(MeterScreen.DARK);
        // Z at 9.8 keeps the status on hold on even over dark frames.
        assertEquals(screen.activity.getString(R.string.status_hold_on), screen.text(R.id.status));

        screen.tilt(0);
        screen.frame(MeterScreen.BRIGHT);
        // Once steady, a bright frame with no dark baseline taken reports too bright, and another
        // bright frame does not change that.
        assertEquals(screen.activity.getString(R.string.status_too_bright), screen.text(R.id.status));
        screen.frame(MeterScreen.BRIGHT);
        assertEquals(screen.activity.getString(R.string.status_too_bright), screen.text(R.id.status));
    }

    @Test
    public void continuousReadingRefreshesTheResultOnEachFlash() {
        final MeterScreen screen = new MeterScreen("continuous", true);
        assertEquals(screen.activity.getString(R.string.status_continuous), screen.text(R.id.status));
        // With continuous set, the status says so and the action button stays hidden throughout.
        assertEquals(View.GONE, screen.activity.findViewById(R.id.actionButton).getVisibility());

        screen.startScanning();
        screen.frame(MeterScreen.BRIGHT);
        screen.flashAfter(3600);
        assertEquals("1.0", screen.text(R.id.decoding));
        assertEquals("1.2 " + screen.activity.getString(R.string.spinner_eur), screen.text(R.id.cost));

        // flashAfter measures from the last flash, so this is an 1800 ms period; half of 3600 ms
        // doubles both rate and cost.
        screen.flashAfter(1800);
        assertEquals("2.0", screen.text(R.id.decoding));
        assertEquals("2.4 " + screen.activity.getString(R.string.spinner_eur), screen.text(R.id.cost));
        assertEquals(View.GONE, screen.activity.findViewById(R.id.actionButton).getVisibility());
        assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.result_layout).getVisibility());
    }

    /** One manual reading of a 3.6 s pulse period: 1.0 kWh/h at the default 1000 pulses per kWh. */
    private static AlertDialog reading(MeterScreen screen) {
        screen.startScanning();
        screen.frame(MeterScreen.BRIGHT);
        screen.flashAfter(3600);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        // Idles the main looper so the dialog's pending work runs before its message is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Depth-first search for the first EditText in the view tree; returns null if there is none.
     */
    private static EditText noteField(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (!(view instanceof ViewGroup)) return null;
        EditText found = null;
        for (int i = 0; found == null && i < ((ViewGroup) view).getChildCount(); i++) {
            found = noteField(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    private static void click(AlertDialog dialog, int button) {
        // Idles before the click so pending dialog work has run, and after it so work posted by
        // the handler, such as the save and the toast, has run too.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> savedReadings(MeterScreen screen) {
        final List<String> saved = new ArrayList<>();
        // A second helper on the same context opens the same readings.db; try-with-resources
        // closes both the cursor and the helper.
        try (ReadingHistory history = new ReadingHistory(screen.activity);
             Cursor rows = history.getReadableDatabase().rawQuery("SELECT kwh_per_hour, note FROM readings", null)) {
            while (rows.moveToNext()) saved.add(rows.getDouble(0) + " " + rows.getString(1));
        }
        return saved;
    }
}
