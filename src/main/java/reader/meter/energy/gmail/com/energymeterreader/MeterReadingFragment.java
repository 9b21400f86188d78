/*
 * Measures power use by watching a meter's pulse light through the camera. Each preview frame is
 * copied into FrameAnalyzerView, whose onDraw averages the frame's brightness and drives a
 * ScanState machine. The accelerometer listener keeps deviceSteady current, and a scan can start
 * from IDLE only when the frame is dark and deviceSteady is true. Two brightness peaks give a
 * period, which is turned into kWh per hour using the "imp_kwh" preference. Manual mode then hides
 * the preview and opens a dialog that can save the reading to ReadingHistory, while continuous
 * mode keeps refreshing the result and daily cost on screen.
 */
package reader.meter.energy.gmail.com.energymeterreader;

import history.ReadingHistory;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;

public class MeterReadingFragment extends Fragment implements SensorEventListener {

    /**
     * States of the per-frame scan. IDLE waits for dark, steady conditions, and SCANNING is the
     * manual two-peak measurement. CONTINUOUS_SCANNING measures every peak-to-peak interval and
     * never leaves that state by itself. SHOW_RESULT is handled at the end of the same onDraw call
     * that sets it and at once becomes DISPLAYING_RESULT, where onDraw changes nothing until a
     * dialog button sets IDLE.
     */
    private enum ScanState {
        IDLE,
        SCANNING,         // подсчёт импульсов
        CONTINUOUS_SCANNING,
        SHOW_RESULT,
        DISPLAYING_RESULT // показан диалог с результатом
    }

    private ScanState scanState;

    private TextView statusText;

    private TextView readingText;

    private LinearLayout cameraContainer;

    private LinearLayout resultLayout;

    private TextView kwhText;

    private TextView costText;

    /**
     * Open bounds for the accelerometer z value in m/s². isLevelInRange needs -6 < z < 6, so a
     * phone lying flat face up (z near 9.8) is not counted as steady, while z = 2 is.
     */
    private final static double[] levelRange = {-6, 6};

    private SensorManager sensorManager;

    /**
     * Wall-clock time of the last accepted accelerometer sample, which onSensorChanged uses to
     * accept at most one sample per 500 ms.
     */
    private long lastSensorTimeMillis = 0;

    /**
     * Result of the last accepted sample. onDraw reads it in IDLE both to allow a scan to start
     * and to pick the status message.
     */
    private boolean deviceSteady = false;

    private Sensor accelerometer;

    private DecimalFormat decimalFormat;

    /**
     * Average brightness of the previous frame, or -1 when no baseline has been taken yet. In that
     * case the scan branches record the next frame as the baseline instead of testing it for a
     * peak.
     */
    private double previousBrightness;

    private double currentBrightness;

    /**
     * Stays 0 until the first peak of a measurement and is 1 after it. The SCANNING branch also
     * shows it as the revolutions count.
     */
    private byte cycleCount;

    private ReadingHistory readingHistory;

    /**
     * System.nanoTime of the most recent peak; the next peak's period is measured from it.
     */
    private long startTimeNanos;

    /**
     * Seconds between the last two peaks, and the only timing input to the kWh formula.
     */
    private double periodSeconds;

    /**
     * Latest kWh-per-hour value, rounded to two decimals. It is shown by showCost, written into
     * the dialog text by buildSummaryText and stored by saveReading.
     */
    private double kwhPerHour;

    private Button actionButton;

    private SharedPreferences preferences;


    /**
     * Restores the idle screen: the preview and status are visible and the action button is
     * hidden. The result panel is shown only in continuous mode, where it holds the running
     * figures.
     */
    private void showControls() {
        actionButton.setVisibility(View.GONE);
        statusText.setVisibility(View.VISIBLE);
        cameraContainer.setVisibility(View.VISIBLE);
        resultLayout.setVisibility(isContinuous() ? View.VISIBLE : View.GONE);
    }


    /**
     * Builds the result dialog's message, starting with the kWh-per-hour line. When the parsed
     * price is above zero it adds a daily-cost heading, and the amount follows only for the six
     * handled currency codes. A missing, empty or unparsable price counts as 0, which leaves out
     * the cost section.
     */
    private String buildSummaryText() {

        StringBuilder summary = new StringBuilder();

        String  pricePerKwhStr = "5";
        double  pricePerKwh;

        pricePerKwhStr = preferences.getString("price_per_kwh", pricePerKwhStr);
        String formattedKwh = Double.toString(kwhPerHour);

        summary.append(getString(R.string.the_hourly_decoding));
        summary.append("\n");

        summary.append(formattedKwh);
        summary.append(" ");
        summary.append(getString(R.string.kwh_per_hour));

        if(pricePerKwhStr != null && (pricePerKwhStr.length() > 0)) {
            try {
                pricePerKwh = Double.parseDouble(pricePerKwhStr);
            } catch (NumberFormatException e) {
                pricePerKwh = 0;
            }
        } else {
            pricePerKwh = 0;
        }

        // The stored price is divided by 100 before use. The default "5" becomes 0.05, and at 1.0
        // kWh per hour the daily cost is 0.05 × 1.0 × 24 = 1.2.
        pricePerKwh = pricePerKwh/100;

        if (pricePerKwh > 0) {

            double costPerDay = pricePerKwh * kwhPerHour * 24;
            DecimalFormat decim = new DecimalFormat("#.##");
            final Resources resources = getResources();

            String defaultCurrencyIdx = getContext().getResources().getString(R.string.pref_default_currency);
            String idxCurrency = preferences.getString("currency", defaultCurrencyIdx);

            if (idxCurrency == null) idxCurrency = defaultCurrencyIdx;

            // The "currency" preference holds an index into currencies_array as a string. The
            // array entry found there is what gets matched against the codes below.
            String currency = getResources().getStringArray(R.array.currencies_array)[Integer.parseInt(idxCurrency)];


            summary.append("\n\n");
            summary.append(getString(R.string.the_daily_cost));
            summary.append("\n");

            if ("EUR".equals(currency)) {
                summary.append(decim.format(costPerDay) + " " + resources.getString(R.string.spinner_eur));
            } else if ("RON".equals(currency)) {
                summary.append(decim.format(costPerDay) + " " + resources.getString(R.string.spinner_ron));
            } else if ("GBP".equals(currency)) {
                summary.append(decim.format(costPerDay) + " " + resources.getString(R.string.spinner_gbp));
            } else if ("USD".equals(currency)) {
                summary.append(decim.format(costPerDay) + " " + resources.getString(R.string.spinner_usd));
            } else if ("CZK".equals(currency)) {
                summary.append(decim.format(costPerDay) + " " + resources.getString(R.string.spinner_czk));
            } else if ("SEK".equals(currency)) {
                summary.append(decim.format(costPerDay) + " " + resources.getString(R.string.spinner_sek));
            }

        }

        return summary.toString();
    }

    /**
     * Resolves a theme attribute to a dimension in pixels, or returns 0 when the theme does not
     * define it; showNoteDialog uses it for its padding.
     */
    private int getThemeDimensionPixels(final @NonNull Context context,
                                        final @AttrRes int attr) {
        final TypedValue value = new TypedValue();
        final Resources.Theme theme = context.getTheme();
        final boolean result = theme.resolveAttribute(attr, value, true);

        if (result) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }

        return 0;
    }




    /**
     * Read on every call rather than cached, so a change to the "continuous" setting applies from
     * the next frame.
     */
    private boolean isContinuous() {
        return preferences.getBoolean("continuous", false);
    }



    private boolean isLevelInRange(float level) {
        return (level > levelRange[0] && level < levelRange[1]);
    }

    static MeterReadingFragment create() {
        return new MeterReadingFragment();
    }

    private void setIdle() {
        scanState = ScanState.IDLE;
    }

    /**
     * Clears the measurement so the next peak restarts the timing. scanState and kwhPerHour are
     * left as they are, so callers set the state themselves.
     */
    private void resetMeasurement() {
        readingText.setText("");
        cycleCount = 0;
        previousBrightness    = -1;
        currentBrightness = -1;
        startTimeNanos = 0;
        periodSeconds  = 0;
    }

    /**
     * Stores the current kWh value with the note, using an empty string for null. It then confirms
     * with a toast and returns the scan to IDLE so frames are analysed again.
     */
    private void saveReading(String comment){
        readingHistory.addReading(kwhPerHour, comment == null ? "" : comment);
        Toast.makeText(getContext(), R.string.reading_saved, Toast.LENGTH_SHORT).show();
        scanState = ScanState.IDLE;
    }


    /**
     * Overlay view that holds the latest copied NV21 preview frame. All analysis happens in
     * onDraw, which is scheduled by the invalidate call in the camera's preview callback.
     */
    private class FrameAnalyzerView extends View  {

        Bitmap frameBitmap = null;
        byte [] yuvData=null;
        int previewWidth;
        int previewHeight;

        final Animation hideAnimation;
        final Animation showAnimation;
        boolean buttonShown;
        boolean buttonAnimating;


        public FrameAnalyzerView(Context context) {
            super(context);
            // Clears the shared result when onViewCreated builds the overlay, before any frame
            // arrives.
            kwhPerHour = 0;
            hideAnimation  = AnimationUtils.loadAnimation(getContext(), R.anim.hide_scan_button);
            showAnimation  = AnimationUtils.loadAnimation(getContext(), R.anim.show_scan_button);
            buttonShown    = false;
            buttonAnimating = false;
        }

        /**
         * Returns the average perceived brightness, from 0 to 255, over the whole frame. Each
         * pixel is converted from NV21 YUV to RGB, clamped to 0–255 and weighted with Rec. 709
         * luma coefficients. The buffer must hold at least width*height*3/2 bytes, which is the
         * size of an NV21 frame.
         */
        private double averageBrightness(byte[] yuv, int width, int height) {

            final int frameSize = width * height;
            int idx        = 0;
            double sum     = 0;

            // Each 2×2 pixel block shares one V/U pair. For pixel i=5, j=3 the pair starts at
            // frameSize + 1*width + 4, with V first and U right after it.
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < width; i++, idx++) {
                    int Y = yuv[idx] & 0xFF;

                    // В формате NV21 после Y данных идут чередующиеся значения V и U
                    int V = yuv[frameSize + (j >> 1) * width + (i & ~1)] & 0xFF;
                    int U = yuv[frameSize + (j >> 1) * width + (i & ~1) + 1] & 0xFF;

                    // Y below 16 is raised to 16, so the luma term 1.164*(Y-16) is never negative.
                    Y = Math.max(Y, 16);
                    float R = 1.164f * (Y - 16) + 1.596f * (V - 128);
                    float G = 1.164f * (Y - 16) - (0.813f * (V - 128)) - (0.391f * (U - 128));
                    float B = 1.164f * (Y - 16) + (2.018f * (U - 128));


                    int r = (int) R;
                    int g = (int) G;
                    int b = (int) B;

                    r = r < 0 ? 0 : (r > 255 ? 255 : r);
                    g = g < 0 ? 0 : (g > 255 ? 255 : g);
                    b = b < 0 ? 0 : (b > 255 ? 255 : b);

                    sum += (0.2126 * r + 0.7152 * g + 0.0722 * b);
                }
            }
            return sum / frameSize;

        }

        /**
         * Returns pulses per kWh as a string: the "imp_kwh" preference, or "1000" when the stored
         * value is empty or below 1. It also returns "1000" when the view has no resources yet or
         * preferences is still null, since that field is set at the end of onViewCreated. Callers
         * parse the result with Integer.parseInt.
         */
        private String readImpKwh() {
            final String defaultImpKwhStr = "1000";
            String impKwhStr = defaultImpKwhStr;

            // Пока окно не инициализировано (нет Resources или preferences) —
            // возвращаем дефолт и не трогаем пока ничего.
            if (getResources() == null || preferences == null) {
                return impKwhStr;
            }

            // читаем из SharedPreferences
            impKwhStr = preferences.getString("imp_kwh", defaultImpKwhStr);

            // если пользователь хранит пустое или 0 — трактуем как дефолт
            if (impKwhStr.isEmpty() || Integer.parseInt(impKwhStr) < 1) {
                impKwhStr = defaultImpKwhStr;
            }

            return impKwhStr;
        }

        /**
         * A peak is a frame more than ten times brighter than the baseline. A baseline of zero or
         * below is replaced by 0.001, so any brightness above 0.01 then counts. For example, a
         * previous value of 0.5 and a current value of 6 is a peak because 6 > 5.
         */
        private boolean hasPeak() {
             double base = previousBrightness > 0 ? previousBrightness : 0.001;
            return currentBrightness > base*10;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is analysed until the preview callback has allocated the frame buffers, and
            // analysis stops once the fragment's view is gone.
            if (frameBitmap == null || getView() == null) return;

            // 1) Считаем текущую яркость
            currentBrightness = averageBrightness(yuvData, previewWidth, previewHeight);

            // 2) В зависимости от состояния блокируем/разблокируем кнопку и обновляем статус
            if (scanState == ScanState.IDLE) {
                // Если автоматический режим, никаких кнопок вообще
                if (isContinuous()) {
                    // In continuous mode the button is simply hidden on each idle frame, with no
                    // animation.
                    actionButton.setVisibility(View.GONE);
                } else {
                    // скрыть кнопку по анимации
                    if (!buttonAnimating) {
                        // buttonAnimating keeps the hide animation from restarting on every idle
                        // frame. It is cleared when the show animation starts or when a result is
                        // shown.
                        buttonAnimating = true;
                        buttonShown = false;
                        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation anim) {}
                            public void onAnimationRepeat(Animation anim) {}
                            public void onAnimationEnd(Animation anim) {
                                actionButton.setVisibility(View.GONE);
                                actionButton.setEnabled(true);
                            }
                        });
                        // The button stays disabled while it animates and is enabled again when
                        // the animation ends.
                        actionButton.setEnabled(false);
                        actionButton.startAnimation(hideAnimation);
                    }
                }

                // 3) Если камера видна и устройство стоит ровно
                if (currentBrightness < 6 && deviceSteady) {
                    // 3.1) Показать кнопку (только в manual-режиме)
                    if (!isContinuous()) {
                        // если кнопка ещё не отображена, дёрнуть анимацию show
                        if (!buttonShown) {
                            actionButton.setVisibility(View.VISIBLE);
                            buttonShown = true;
                            buttonAnimating = false;
                            showAnimation.setAnimationListener(new Animation.AnimationListener() {
                                public void onAnimationStart(Animation anim) {}
                                public void onAnimationRepeat(Animation anim) {}
                                public void onAnimationEnd(Animation anim) {
                                    actionButton.setEnabled(true);
                                }
                            });
                            actionButton.setEnabled(false);
                            actionButton.startAnimation(showAnimation);
                        }
                    }
                    // Clearing the baseline makes the first scanning frame record its brightness
                    // rather than compare against an old value.
                    previousBrightness = -1;


                    // Scanning starts in the same frame that met the conditions. In manual mode
                    // the button stays visible so a tap can cancel, because its listener resets
                    // the measurement and returns to IDLE.
                    if (isContinuous()) {
                        scanState = ScanState.CONTINUOUS_SCANNING;
                        actionButton.setVisibility(View.GONE);

                    } else {
                        scanState = ScanState.SCANNING;
                        actionButton.setVisibility(View.VISIBLE);

                    }
                }
                else {
                    // камера не на ровне или «свет не подходит»

                    if (!deviceSteady) {
                        statusText.setText(R.string.status_hold_on);
                    }
                    else if (currentBrightness > 7.0) {
                        // With the device steady and brightness between 6 and 7, no message is
                        // set, so the previous status stays.
                        statusText.setText(R.string.status_too_bright);
                    } else if (currentBrightness < 0.001) {
                        statusText.setText(R.string.status_too_dark);
                    }
                }

            }
            else if (scanState == ScanState.SCANNING) {
                statusText.setText(R.string.status_scanning);
                // cycleCount is 0 before the first peak and 1 after it, so the count shown here is
                // only ever 0 or 1.
                readingText.setText(getString(R.string.revolutions, Byte.toString(cycleCount)));

                // -1 marks a missing baseline, so this frame only records its brightness.
                if(previousBrightness == -1) {
                    previousBrightness = currentBrightness;
                } else {

                        if (hasPeak()) { // Логика обнаружения пика и обновления статуса
                            Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                            // Each peak in manual mode triggers a 200 ms vibration.
                            v.vibrate(200);
                            if (cycleCount == 0) {
                                cycleCount = 1;
                                startTimeNanos = System.nanoTime();
                            } else {
                            // Example: peaks 3.6 s apart give periodSeconds = 3.6. The state then
                            // becomes SHOW_RESULT, which is handled at the end of this same call.
                            final double nanosecondsElapsed = System.nanoTime() - startTimeNanos;
                            periodSeconds = nanosecondsElapsed / 1000000000.0;
                            startTimeNanos = System.nanoTime();
                                scanState = ScanState.SHOW_RESULT;
                            }
                        }
                    // The baseline always follows the last frame. A peak therefore needs a tenfold
                    // rise between two consecutive frames, not a rise against a long-run level.
                    previousBrightness = currentBrightness;
                }

            }
            else if (scanState == ScanState.CONTINUOUS_SCANNING) {
                statusText.setText(R.string.status_scanning);

                if(previousBrightness == -1) {
                    previousBrightness = currentBrightness;
                }
                else {
                        if (hasPeak()) {
                                // Only the first peak vibrates. Every later peak measures the time
                                // since the previous peak, refreshes the on-screen result and
                                // stays in CONTINUOUS_SCANNING.
                                if (cycleCount == 0) {
                                    cycleCount = 1;
                                    startTimeNanos = System.nanoTime();
                                    Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                                    v.vibrate(200);
                                }
                                else {
                                final double nanosecondsElapsed = System.nanoTime() - startTimeNanos;
                                periodSeconds = nanosecondsElapsed / 1000000000.0;
                                startTimeNanos = System.nanoTime();

                                // The pulses-per-kWh setting is read on every peak, so a change
                                // applies to the next result.
                                String impKwhStr = readImpKwh();
                                // kWh per hour equals 3600 / period / pulses per kWh. With 1000
                                // pulses per kWh and 3.6 s between peaks, 60/3.6*60/1000 = 1.0.
                                kwhPerHour = 60/periodSeconds * 60 / Integer.parseInt(impKwhStr);

                                try {
                                    // Rounds to at most two decimals, so 1.23456 becomes 1.23.
                                    // decimalFormat uses '.' as its separator, which lets
                                    // Double.parseDouble read the text back in any locale.
                                    kwhPerHour = Double.parseDouble(decimalFormat.format(kwhPerHour));
                                } catch (NumberFormatException e) {
                                    kwhPerHour = 0;
                                }

                                showCost();
                            }
                        }
                    previousBrightness = currentBrightness;
                }
            }

            // Результат готов: считаем kWh, сбрасываем измерение и показываем диалог.
            if (scanState == ScanState.SHOW_RESULT) {
                scanState = ScanState.DISPLAYING_RESULT;
                // Вычисляем kWh
                String impKwhStr = readImpKwh();
                // Uses the same formula as continuous mode. periodSeconds has to be read here,
                // before resetMeasurement below sets it to 0.
                kwhPerHour = 60/periodSeconds * 60 / Integer.parseInt(impKwhStr);

                try {
                    kwhPerHour = Double.parseDouble(decimalFormat.format(kwhPerHour));
                } catch (NumberFormatException e) {
                    kwhPerHour = 0;
                }

                // Clearing both flags lets the button animations run again once the scan returns
                // to IDLE.
                buttonShown = false;
                buttonAnimating = false;
                resetMeasurement();
                hideAndReset();
                // The dialog cannot be cancelled, so DISPLAYING_RESULT ends only through its
                // buttons.
                showNoteDialog();
            }
            super.onDraw(canvas);
        }
    }

    /**
     * Fills the continuous-mode result panel with kwhPerHour and, when the price is above zero,
     * the daily cost with a currency label. It uses the same price and currency rules as
     * buildSummaryText. For a currency outside the six handled codes, costText keeps its previous
     * text, and the method returns early when the fragment's view is gone.
     */
    private void showCost() {
        if (getView() == null) return;

        resultLayout.setVisibility(View.VISIBLE);
        String  pricePerKwhStr = "5";
        double  pricePerKwh;

        pricePerKwhStr = preferences.getString("price_per_kwh", pricePerKwhStr);
        String formattedKwh = Double.toString(kwhPerHour);
        kwhText.setText(formattedKwh);

        if(pricePerKwhStr != null && (pricePerKwhStr.length() > 0)) {
            try {
                pricePerKwh = Double.parseDouble(pricePerKwhStr);
            } catch (NumberFormatException e) {
                pricePerKwh = 0;
            }
        } else {
           pricePerKwh = 0;
        }

        // Applies the same /100 scaling as buildSummaryText.
        pricePerKwh = pricePerKwh/100;

        if (pricePerKwh > 0) {


            double costPerDay = pricePerKwh * kwhPerHour * 24;
            DecimalFormat decim = new DecimalFormat("#.##");
            final Resources resources = getResources();

            String defaultCurrencyIdx = resources.getString(R.string.pref_default_currency);
            String idxCurrency = preferences.getString("currency", defaultCurrencyIdx);

            if (idxCurrency == null) idxCurrency = defaultCurrencyIdx;

            String currency = resources.getStringArray(R.array.currencies_array)[Integer.parseInt(idxCurrency)];

            if ("EUR".equals(currency)) {
                costText.setText(decim.format(costPerDay) + " " + resources.getString(R.string.spinner_eur));
            } else if ("RON".equals(currency)) {
                costText.setText(decim.format(costPerDay) + " " + resources.getString(R.string.spinner_ron));
            } else if ("GBP".equals(currency)) {
                costText.setText(decim.format(costPerDay) + " " + resources.getString(R.string.spinner_gbp));
            } else if ("USD".equals(currency)) {
                costText.setText(decim.format(costPerDay) + " " + resources.getString(R.string.spinner_usd));
            } else if ("CZK".equals(currency)) {
                costText.setText(decim.format(costPerDay) + " " + resources.getString(R.string.spinner_czk));
            } else if ("SEK".equals(currency)) {
                costText.setText(decim.format(costPerDay) + " " + resources.getString(R.string.spinner_sek));
            }
        }
    }

    /**
     * Asks for an optional note of up to 250 characters, shown under the summary from
     * buildSummaryText. Save stores the reading and cancel stores nothing, and both set IDLE and
     * call showControls, which undoes hideAndReset.
     */
    private void showNoteDialog() {
        if (getContext() == null) return;

        TextInputLayout layout = new TextInputLayout(getContext());
        final int padding = getThemeDimensionPixels(getContext(), R.attr.dialogPreferredPadding);
        layout.setPadding(padding, padding, padding, 0);

        // Включаем счётчик символов и выставляем максимум (250)
        layout.setCounterEnabled(true);
        layout.setCounterMaxLength(250);

        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);

        EditText editText = new EditText(getContext());
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(250) });
        layout.setHint(getString(R.string.note_hint));
        layout.addView(editText);

        new AlertDialog.Builder(getContext())
                .setTitle(R.string.note_dialog_title)
                .setMessage(buildSummaryText())
                .setView(layout)
                .setPositiveButton(R.string.note_save, (dialog, which) -> {
                    saveReading(editText.getText().toString());
                    showControls();
                })
                .setNegativeButton(R.string.note_cancel, (dialog, which) -> {
                    setIdle(); // возврат в IDLE без сохранения
                    showControls();
                })
                .setCancelable(false)
                .show();
}

    @Override
    public void onPause() {
        super.onPause();
        // The listener is removed here and registered again in onResume; each unregister is paired with
        // a later register.
        sensorManager.unregisterListener(this);
        // The measurement is cleared but scanState is kept, so a scan that was running continues
        // after resume from a fresh baseline and a first peak.
        resetMeasurement();
    }

    @Override
    public void onResume() {
        super.onResume();
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        // Controls are restored only in IDLE, so a scan or an open result dialog keeps its screen.
        if (scanState == ScanState.IDLE) {
            showControls();

            if (isContinuous()) {
                statusText.setText(R.string.status_continuous);
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Opens the help screen with request code 10 and asks it to request permissions whenever
        // "help_shown" is false. This local preferences variable shadows the field.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        final boolean shown = preferences.getBoolean("help_shown", false);
        if (!shown){
            final Intent intent = new Intent(getContext(), HelpScreenActivity.class);
            intent.putExtra("request_permissions", true);
            startActivityForResult(intent, 10);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.activity_main, container, false);
    }

    /**
     * Sets up the overlay and camera preview, a '.'-separator formatter, the initial measurement
     * state, the history store, the views and the accelerometer listener. preferences is assigned
     * last, and readImpKwh checks for it being null.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FrameAnalyzerView analyzerView = new FrameAnalyzerView(getContext());
        final CameraPreview cameraPreview = new CameraPreview(getContext(), analyzerView);

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        // The decimal separator is fixed to '.' so formatted values can be parsed back with
        // Double.parseDouble.
        decimalFormat = new DecimalFormat("#.##",symbols);

        scanState = ScanState.IDLE;
        cycleCount = 0;
        previousBrightness = -1;
        currentBrightness = -1;
        startTimeNanos = 0;
        periodSeconds  = 0;

        readingHistory = new ReadingHistory(getActivity());

        cameraContainer  = view.findViewById(R.id.cam_preview);
        cameraContainer.addView(cameraPreview);

        // The overlay is attached to the activity's content, not the fragment layout, so it sits
        // in the view hierarchy where invalidate leads to onDraw.
        getActivity().addContentView(analyzerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        statusText = view.findViewById(R.id.status);
        readingText = view.findViewById(R.id.reading_text);

        actionButton = view.findViewById(R.id.actionButton);

        resultLayout = view.findViewById(R.id.result_layout);
        kwhText = resultLayout.findViewById(R.id.decoding);

        costText = resultLayout.findViewById(R.id.cost);

        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);


        // Tapping the button cancels the current scan: the measurement is cleared and the state
        // goes back to IDLE.
        actionButton.setOnClickListener(v -> {
            resetMeasurement();
            scanState = ScanState.IDLE;
        });

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    }


    /**
     * Hides the scanning screen while the result dialog is open, and does nothing when the
     * fragment is being removed; showControls reverses it.
     */
    void hideAndReset() {
        if (isRemoving()) return;

        actionButton.setVisibility(View.GONE);
        statusText.setVisibility(View.INVISIBLE);
        cameraContainer.setVisibility(View.GONE);
        resultLayout.setVisibility(View.GONE);
        resetMeasurement();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only the z axis is used. Samples arriving within 500 ms of the last accepted one are
        // dropped rather than averaged, so deviceSteady can lag by about half a second.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float z = event.values[2];
            long timeNow = System.currentTimeMillis();
            if ((timeNow - lastSensorTimeMillis) > 500) {
                lastSensorTimeMillis = timeNow;
                deviceSteady = isLevelInRange(z);
            }

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }


    /**
     * SurfaceView that owns the camera for the life of its surface: it opens the camera when the
     * surface is created, configures and starts it when the surface changes, and releases it when
     * the surface is destroyed. Each preview frame is copied into the overlay's buffer.
     */
    private class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

        final SurfaceHolder surfaceHolder;

        Camera camera;

        final FrameAnalyzerView overlay;

        CameraPreview(Context context, FrameAnalyzerView frameAnalyzerView) {
            super(context);
            overlay = frameAnalyzerView;
            surfaceHolder = getHolder();
            surfaceHolder.addCallback(this);
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            if (camera != null) {
                final Camera.Parameters parameters = camera.getParameters();
                final List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
                if (previewSizes != null) {
                    // Uses the last entry of the supported size list; which size that is depends
                    // on the device's list order.
                    Camera.Size selected = previewSizes.get(previewSizes.size() - 1);
                    parameters.setPreviewSize(selected.width, selected.height);
                }

                final List<String> sceneModes = parameters.getSupportedSceneModes();
                if(sceneModes != null) {
                    for (int i = 0; i < sceneModes.size(); i++) {
                        String sceneMode = sceneModes.get(i);
                        // Night scene mode is chosen when supported; otherwise the scene mode is
                        // left unchanged.
                        if (sceneMode.equals(Camera.Parameters.SCENE_MODE_NIGHT)) {
                            parameters.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
                            break;
                        }
                    }
                }

                camera.setParameters(parameters);
                // Preview starts only after the parameters are applied, so frames arrive at the
                // chosen size.
                camera.startPreview();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            try {
                camera = Camera.open();
                // Rotates only the on-screen preview; the frame data given to the preview callback
                // keeps the sensor's orientation.
                camera.setDisplayOrientation(90);
                camera.setPreviewDisplay(surfaceHolder);

                camera.setPreviewCallback((data, camera1) -> {

                   if(overlay == null) return;

                   // Buffers are allocated on the first frame from the current preview size.
                   // frameBitmap being non-null is what tells onDraw that a frame is ready.
                   if(overlay.frameBitmap == null) {
                       Camera.Parameters parameters = camera1.getParameters();
                       overlay.previewWidth = parameters.getPreviewSize().width;
                       overlay.previewHeight = parameters.getPreviewSize().height;
                       overlay.frameBitmap = Bitmap.createBitmap(overlay.previewWidth, overlay.previewHeight, Bitmap.Config.RGB_565);
                       overlay.yuvData = new byte[data.length];
                   }

                   // Each frame overwrites the same buffer, and onDraw analyses whatever it holds
                   // when it runs.
                   System.arraycopy(data, 0, overlay.yuvData, 0, data.length);

                   overlay.invalidate();
               });

            } catch (Exception exception) {
                // On any failure the camera is released and left null, so surfaceChanged and
                // surfaceDestroyed skip it.
                if (camera != null) {
                    camera.release();
                }
                camera = null;
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            if(camera != null) {
                // The callback is removed before stopping and releasing, so no further frames are
                // passed to the overlay.
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
    }
}
