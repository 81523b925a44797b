/*
 * Detects whether the device is moving and reports the change to a Callback; once positioning is
 * allowed, it also turns step-counter readings into walked distance. Movement comes from the
 * linear-acceleration sensor, or from the raw accelerometer with gravity filtered out. A reading
 * stronger than the threshold restarts a 3-second timer that reports still(), and a 60-second
 * timer that marks the distance timestamps for rebasing. The constructor registers the listener
 * and starts both timers; destroy() unregisters all sensors and drops pending timers.
 */
package io.prinedex.proximiiolibrary;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;

/**
 * Accelerometer system to detect movement events and turn native positioning off if needed.
 */
class ProximiioAccelerometer implements SensorEventListener {
    private static final String TAG = "ProximiioAccelerometer";

    interface Callback {
        void still();
        void moving();
        void distance(float meters, long startTime, long endTime);
    }

    /**
     * Time without a strong reading before still() is reported; each strong reading pushes it
     * back.
     */
    private static final long STILL_TIME = 3 * 1000;
    private static final long LONG_STILL_TIME = 60 * 1000;
    /**
     * Compared against the acceleration magnitude without gravity, in m/s².
     */
    private static final double MOVEMENT_MAGNITUDE = 1.25;
    private Callback callback;
    @Nullable
    private SensorManager sensorManager;
    private Handler handler;

    private Runnable stillRunnable;
    private Runnable longStillRunnable;
    private boolean moving;

    private float[] gravity;
    private float[] linearAcceleration;

    private Sensor stepCounter;
    private boolean positioningAllowed;
    private int totalSteps;
    private boolean resetTimestamps;
    private long lastTimestamp;
    private long lastTimestampNano;

    static boolean hasSensor(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
    }

    ProximiioAccelerometer(Context context, Callback callback) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            // Returning here leaves handler and callback null, which destroy() tolerates.
            return;
        }
        Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        if (accelerometerSensor == null) {
            accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (accelerometerSensor == null) {
                return;
            }
        }
        this.callback = callback;
        handler = new Handler();
        stillRunnable = new Runnable() {
            @Override
            public void run() {
                moving = false;
                ProximiioAccelerometer.this.callback.still();
            }
        };
        // The instance starts as moving, so still() fires after 3 seconds unless movement is seen
        // first.
        handler.postDelayed(stillRunnable, STILL_TIME);
        longStillRunnable = new Runnable() {
            @Override
            public void run() {
                resetTimestamps = true;
            }
        };
        handler.postDelayed(longStillRunnable, LONG_STILL_TIME);
        moving = true;
        gravity = new float[3];
        linearAcceleration = new float[3];
        sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    void positioningAllowed() {
        positioningAllowed = true;
        // The stillness that counts as 'still' is not needed for this check; the stepCounter null
        // check means the step sensor is registered at most once, and only on API 19 or later.
        if (sensorManager != null && stepCounter == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
            if (stepCounter != null) {
                // A zero count marks the first step event as a baseline rather than a distance.
                totalSteps = 0;
                // Sampling period of 10 seconds, in microseconds
                sensorManager.registerListener(this, stepCounter, 10000000);
            }
        }
    }

    void positioningProhibited() {
        positioningAllowed = false;
    }

    void destroy() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
            case Sensor.TYPE_LINEAR_ACCELERATION:
                double mag = getMagnitude(event);
                if (mag > MOVEMENT_MAGNITUDE) {
                    // While already moving, only the still timer is restarted; the moving()
                    // callback fires only on a still-to-moving change.
                    if (moving) {
                        handler.removeCallbacks(stillRunnable);
                    } else {
                        moving = true;
                        callback.moving();
                        // After 60 seconds of no movement, the timestamps are rebased so the next
                        // distance interval does not span the still period.
                        if (resetTimestamps) {
                            resetTimestamps = false;
                            lastTimestamp = System.currentTimeMillis();
                            lastTimestampNano = System.nanoTime();
                        }
                    }
                    handler.postDelayed(stillRunnable, STILL_TIME);
                    handler.removeCallbacks(longStillRunnable);
                    handler.postDelayed(longStillRunnable, LONG_STILL_TIME);
                }
                break;
            case Sensor.TYPE_STEP_COUNTER:
                // Once positioning is prohibited, the step sensor is dropped on its next event,
                // but that event is still processed below.
                if (!positioningAllowed && sensorManager != null && stepCounter != null) {
                    sensorManager.unregisterListener(this, stepCounter);
                    stepCounter = null;
                }

                // The step counter reports a running total, so distance comes from the change
                // between events.
                int steps = (int)event.values[0];
                // If the counter itself reads 0, the next event is treated as a baseline again.
                if (totalSteps == 0) {
                    totalSteps = steps;
                    lastTimestamp = System.currentTimeMillis();
                    lastTimestampNano = System.nanoTime();
                } else {
                    // Each step counts as 0.78 m; for example, a total going from 1000 to 1012
                    // gives 12 steps, or 9.36 m.
                    float distanceChange = 0.78f * (steps - totalSteps);
                    totalSteps = steps;
                    // event.timestamp is in nanoseconds; the elapsed nanoseconds divided by
                    // 1,000,000 are added to the last wall-clock time. For example, a gap of
                    // 10,000,000,000 ns moves the end time 10,000 ms past lastTimestamp.
                    long timestamp = lastTimestamp + (event.timestamp - lastTimestampNano) / 1000000L;
                    callback.distance(distanceChange, lastTimestamp, timestamp);
                    lastTimestamp = timestamp;
                    lastTimestampNano = event.timestamp;
                }
                break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Returns the length of the acceleration vector with gravity excluded.
     */
    private double getMagnitude(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Low-pass filter isolates gravity, which is then removed from the raw values
            gravity[0] = 0.8f * gravity[0] + 0.19999999f * event.values[0];
            gravity[1] = 0.8f * gravity[1] + 0.19999999f * event.values[1];
            gravity[2] = 0.8f * gravity[2] + 0.19999999f * event.values[2];
            linearAcceleration[0] = event.values[0] - gravity[0];
            linearAcceleration[1] = event.values[1] - gravity[1];
            linearAcceleration[2] = event.values[2] - gravity[2];
            return Math.sqrt(Math.pow(linearAcceleration[0], 2) + Math.pow(linearAcceleration[1], 2) + Math.pow(linearAcceleration[2], 2));
        } else {
            // The linear-acceleration sensor already excludes gravity, so its values are used as
            // they are.
            return Math.sqrt(Math.pow(event.values[0], 2) + Math.pow(event.values[1], 2) + Math.pow(event.values[2], 2));
        }
    }
}
