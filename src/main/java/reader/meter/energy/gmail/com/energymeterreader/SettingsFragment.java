/*
 * Settings screen for the pulses-per-kWh, price and currency values that MeterReadingFragment
 * reads. onCreatePreferences loads the preferences from XML, and onCreate then fills their
 * summaries. While the screen is resumed, a shared-preference listener refreshes the summaries
 * after each change. It also refreshes the price's currency-specific title, summary and dialog
 * title.
 */
package reader.meter.energy.gmail.com.energymeterreader;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener{

    private EditTextPreference impKwhPref;
    private EditTextPreference pricePref;
    private ListPreference currencyPref;

    static SettingsFragment create() {
        return new SettingsFragment();
    }

    /**
     * Compares the currency list entry with six codes. On a match it sets the price title and
     * dialog title for that currency, and a summary made of the price text plus the currency name;
     * any other entry changes nothing. Returns early when detached from an activity.
     */
    private void updateCurrencyLabels(final CharSequence text) {
        if (getActivity() == null) return;

        final Resources resources = getResources();


        if("EUR".contentEquals(text)) {
            pricePref.setTitle(resources.getString(R.string.title_price_per_kwh_eur));
            pricePref.setSummary(pricePref.getText() + " " + resources.getString(R.string.currency_name_eur));
            pricePref.setDialogTitle(resources.getString(R.string.title_price_per_kwh_eur));
        } else if("RON".contentEquals(text)) {
            pricePref.setTitle(resources.getString(R.string.title_price_per_kwh_ron));
            pricePref.setSummary(pricePref.getText() + " " + resources.getString(R.string.currency_name_ron));
            pricePref.setDialogTitle(resources.getString(R.string.title_price_per_kwh_ron));
        } else if("GBP".contentEquals(text)) {
            pricePref.setTitle(resources.getString(R.string.title_price_per_kwh_gbp));
            pricePref.setSummary(pricePref.getText() + " " + resources.getString(R.string.currency_name_gbp));
            pricePref.setDialogTitle(resources.getString(R.string.title_price_per_kwh_gbp));
        } else if("USD".contentEquals(text)) {
            pricePref.setTitle(resources.getString(R.string.title_price_per_kwh_usd));
            pricePref.setSummary(pricePref.getText() + " " + resources.getString(R.string.currency_name_usd));
            pricePref.setDialogTitle(resources.getString(R.string.title_price_per_kwh_usd));
        } else if("CZK".contentEquals(text)) {
            pricePref.setTitle(resources.getString(R.string.title_price_per_kwh_czk));
            pricePref.setSummary(pricePref.getText() + " " + resources.getString(R.string.currency_name_czk));
            pricePref.setDialogTitle(resources.getString(R.string.title_price_per_kwh_czk));
        } else if("SEK".contentEquals(text)) {
            pricePref.setTitle(resources.getString(R.string.title_price_per_kwh_sek));
            pricePref.setSummary(pricePref.getText() + " " + resources.getString(R.string.currency_name_sek));
            pricePref.setDialogTitle(resources.getString(R.string.title_price_per_kwh_sek));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed here and registered again in onResume; each unregister is paired with
        // a later register.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        setPreferencesFromResource(R.xml.preferences, rootKey);

        impKwhPref = findPreference("imp_kwh");
        pricePref = findPreference("price_per_kwh");

        currencyPref = findPreference("currency");

        // Both values are typed on a numeric keyboard but stored as strings, which
        // MeterReadingFragment parses. imp_kwh allows a sign but no decimal point, while the price
        // allows both.
        impKwhPref.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED));

        pricePref.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL));

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

        // findPreference returns null for keys not on this screen, and those changes are ignored.
        Preference preference = findPreference(key);

        if (preference!=null) {
            // A change to either the price or the currency refreshes the price labels with the
            // current currency entry, and only a currency change also updates its own summary.
            if (preference == pricePref || preference == currencyPref) {
                updateCurrencyLabels(currencyPref.getEntry());

                if(preference == currencyPref) {
                    currencyPref.setSummary(currencyPref.getEntry());
                }
            } else if (preference == impKwhPref) {
                impKwhPref.setSummary(impKwhPref.getText());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs onCreatePreferences, so the preference fields are set before the
        // summary lines below use them.
        super.onCreate(savedInstanceState);
        //initializing summary text same as item values for all preference items.

        impKwhPref.setSummary(impKwhPref.getText());
        currencyPref.setSummary(currencyPref.getEntry());
        updateCurrencyLabels(currencyPref.getEntry());
    }

}
