package reader.meter.energy.gmail.com.energymeterreader;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Preference screen for pulses per kWh, price and currency. Summaries and the price title are kept
 * in step with the stored values.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener{

    private EditTextPreference impKwhPref;
    private EditTextPreference pricePref;
    private ListPreference currencyPref;

    static SettingsFragment create() {
        return new SettingsFragment();
    }

    /**
     * Sets the price title, summary and dialog title for the chosen currency code. An unknown code
     * leaves them unchanged.
     */
    private void updateCurrencyLabels(final CharSequence text) {
        if (m() == null) return;

        final Resources resources = O();


        if("EUR".contentEquals(text)) {
            pricePref.v0(resources.getString(R.string.title_price_per_kwh_eur));
            pricePref.s0(pricePref.J0() + " " + resources.getString(R.string.currency_name_eur));
            pricePref.H0(resources.getString(R.string.title_price_per_kwh_eur));
        } else if("RON".contentEquals(text)) {
            pricePref.v0(resources.getString(R.string.title_price_per_kwh_ron));
            pricePref.s0(pricePref.J0() + " " + resources.getString(R.string.currency_name_ron));
            pricePref.H0(resources.getString(R.string.title_price_per_kwh_ron));
        } else if("GBP".contentEquals(text)) {
            pricePref.v0(resources.getString(R.string.title_price_per_kwh_gbp));
            pricePref.s0(pricePref.J0() + " " + resources.getString(R.string.currency_name_gbp));
            pricePref.H0(resources.getString(R.string.title_price_per_kwh_gbp));
        } else if("USD".contentEquals(text)) {
            pricePref.v0(resources.getString(R.string.title_price_per_kwh_usd));
            pricePref.s0(pricePref.J0() + " " + resources.getString(R.string.currency_name_usd));
            pricePref.H0(resources.getString(R.string.title_price_per_kwh_usd));
        } else if("CZK".contentEquals(text)) {
            pricePref.v0(resources.getString(R.string.title_price_per_kwh_czk));
            pricePref.s0(pricePref.J0() + " " + resources.getString(R.string.currency_name_czk));
            pricePref.H0(resources.getString(R.string.title_price_per_kwh_czk));
        } else if("SEK".contentEquals(text)) {
            pricePref.v0(resources.getString(R.string.title_price_per_kwh_sek));
            pricePref.s0(pricePref.J0() + " " + resources.getString(R.string.currency_name_sek));
            pricePref.H0(resources.getString(R.string.title_price_per_kwh_sek));
        }
    }

    @Override
    public void G0() {
        super.G0();
        // The listener is removed here and registered again in L0; each unregister is paired with
        // a later register.
        L1().y().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void L0() {
        super.L0();
        L1().y().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void P1(Bundle savedInstanceState, String rootKey) {

        setPreferencesFromResource(R.xml.preferences, rootKey);

        impKwhPref = (EditTextPreference) a("imp_kwh");
        pricePref = (EditTextPreference) a("price_per_kwh");

        currencyPref = (ListPreference) a("currency");

        // Numeric keyboard with a sign key. Text is still stored as entered, and the readers treat
        // empty, zero or negative counts as the default.
        impKwhPref.K0(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED));

        pricePref.K0(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED));

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

        Preference preference = a(key);

        if (preference!=null) {
            // A price change also refreshes the currency labels, because the price summary ends
            // with the currency name.
            if (preference == pricePref || preference == currencyPref) {
                updateCurrencyLabels(currencyPref.K0());

                if(preference == currencyPref) {
                    currencyPref.s0(currencyPref.K0());
                }
            } else if (preference == impKwhPref) {
                impKwhPref.s0(impKwhPref.J0());
            }
        }
    }

    @Override
    public void q0(Bundle savedInstanceState) {
        super.q0(savedInstanceState);
        //initializing summary text same as item values for all preference items.

        impKwhPref.s0(impKwhPref.J0());
        // Summaries are filled once at start-up; the change listener keeps them current
        // afterwards.
        currencyPref.s0(currencyPref.K0());
        updateCurrencyLabels(currencyPref.K0());
    }

}
