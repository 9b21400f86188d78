/*
 * Hosts one fragment at a time in the window's content view. The meter fragment is shown at start,
 * and the single options item swaps it for the settings fragment, keeping that swap on the back
 * stack.
 */
package reader.meter.energy.gmail.com.energymeterreader;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the meter screen; the options item opens the settings, and Back returns to the meter.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on a fresh start; after recreation the fragment manager restores the current
        // fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, MeterReadingFragment.create())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.action_settings)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != Menu.FIRST) return super.onOptionsItemSelected(item);

        // addToBackStack lets Back undo this replace and bring the meter fragment back.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, SettingsFragment.create())
                .addToBackStack(null)
                .commit();
        return true;
    }
}
