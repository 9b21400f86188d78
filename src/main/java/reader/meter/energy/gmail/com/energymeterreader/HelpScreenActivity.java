package reader.meter.energy.gmail.com.energymeterreader;

import android.Manifest;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * How to take a reading. Asks for the camera when started with request_permissions; its button
 * stores help_shown so the meter screen opens it only once.
 */
public class HelpScreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        if (getIntent().getBooleanExtra("request_permissions", false)) {
            // Request code 1; no result callback is overridden here, so the answer only shows as
            // the camera permission's state afterwards.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }

        findViewById(R.id.help_close).setOnClickListener(v -> {
            // apply() writes to disk later, but the value is visible in memory at once, which the
            // check straight after the click relies on.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("help_shown", true).apply();
            // RESULT_OK marks a close through this button; leaving with Back gives a caller
            // RESULT_CANCELED instead.
            setResult(RESULT_OK);
            finish();
        });
    }
}
