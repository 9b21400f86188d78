/*
 * Robolectric test that opens the settings from MainActivity's options item. It checks that the
 * summaries show the stored values and that choosing a currency retitles the price preference and
 * changes its summary unit. It also checks that a price typed into its dialog is saved and that
 * Back returns to the meter fragment.
 */
package reader.meter.energy.gmail.com.energymeterreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void summariesAndPriceLabelsFollowTheSettings() {
        // Only imp_kwh is stored; the price summary of 5 below comes from its default.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("help_shown", true).putString("imp_kwh", "500").commit();
        final FragmentActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(Menu.FIRST);
        // Lets the fragment transaction from the menu click run, so findFragmentById finds the
        // settings fragment.
        shadowOf(Looper.getMainLooper()).idle();
        final SettingsFragment settings =
                (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);

        final EditTextPreference impKwh = settings.findPreference("imp_kwh");
        final EditTextPreference price = settings.findPreference("price_per_kwh");
        final ListPreference currency = settings.findPreference("currency");
        assertEquals("500", impKwh.getSummary().toString());
        assertEquals("EUR", currency.getSummary().toString());
        assertEquals("5 " + activity.getString(R.string.currency_name_eur), price.getSummary().toString());

        // List value "3" is the entry shown as USD.
        currency.setValue("3");
        impKwh.setText("800");
        // Idles so the preference change listeners have run before the summaries are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("USD", currency.getSummary().toString());
        assertEquals(activity.getString(R.string.title_price_per_kwh_usd), price.getTitle().toString());
        assertEquals(activity.getString(R.string.title_price_per_kwh_usd), price.getDialogTitle().toString());
        assertEquals("5 " + activity.getString(R.string.currency_name_usd), price.getSummary().toString());
        assertEquals("800", impKwh.getSummary().toString());

        // A price in fractions of a cent is typed into the price dialog.
        price.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tag under which androidx preference fragments show their preference dialogs.
        final DialogFragment priceDialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        final EditText priceText = priceDialog.getDialog().findViewById(android.R.id.edit);
        // Clears the field first so the typed keys make 5.5 rather than adding to the old 5.
        priceText.setText("");
        for (int key : new int[]{KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_5}) {
            priceText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        ((AlertDialog) priceDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK stores the typed text, and the summary shows it with the unit of the chosen currency.
        assertEquals("5.5 " + activity.getString(R.string.currency_name_usd), price.getSummary().toString());

        // Back pops the settings transaction off the back stack.
        activity.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MeterReadingFragment.class,
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getClass());
    }
}
