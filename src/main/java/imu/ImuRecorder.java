package imu;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.TreeMap;

/**
 * Records the motion sensors' samples of the last RECORD_NS while started. pause() ends the
 * current record: it is written to files/imu/ as CSV lines "type,timestamp,x,y,z" (getTag is its
 * path, getSummary its sample count per sensor type), and recording goes on into the next one.
 * TapController uploads a record after a recognised tap.
 */
public class ImuRecorder implements SensorEventListener {
    public static final long RECORD_NS = 10_000_000_000L;

    public final Context context;
    public final ImuMode.LocationProvider mode;
    public final SensorManager sensorManager;
    public final ArrayDeque<String> samples = new ArrayDeque<>();
    public final ArrayDeque<Long> times = new ArrayDeque<>();
    public final Map<Integer, Integer> counts = new TreeMap<>();
    public boolean recording;
    public String tag = "";
    public String summary = "";

    public ImuRecorder(Context context, ImuMode.LocationProvider mode) {
        this.context = context.getApplicationContext();
        this.mode = mode;
        this.sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
    }

    public synchronized void start() {
        if (recording || sensorManager == null) {
            return;
        }
        for (int type : mode.sensorTypes) {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            if (sensor != null) {
                recording |= sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    public synchronized void stop() {
        if (recording) {
            sensorManager.unregisterListener(this);
            recording = false;
        }
    }

    /** Drops the samples not yet written. */
    public synchronized void release() {
        samples.clear();
        times.clear();
        counts.clear();
    }

    /** Ends the current record and writes it; an empty one is not written. */
    public synchronized void pause() {
        if (samples.isEmpty()) {
            return;
        }
        File dir = new File(context.getFilesDir(), "imu");
        File file = new File(dir, "imu_" + System.currentTimeMillis() + ".csv");
        dir.mkdirs();
        try (Writer writer = new FileWriter(file)) {
            for (String line : samples) {
                writer.write(line);
                writer.write('\n');
            }
            tag = file.getAbsolutePath();
            summary = counts.toString();
        } catch (IOException ignore) {
        }
        release();
    }

    public synchronized String getTag() {
        return tag;
    }

    public synchronized String getSummary() {
        return summary;
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        float[] v = event.values;
        samples.add(type + "," + event.timestamp + "," + v[0] + "," + v[1] + "," + v[2]);
        times.add(event.timestamp);
        counts.merge(type, 1, Integer::sum);
        while (event.timestamp - times.peekFirst() > RECORD_NS) {
            times.pollFirst();
            String old = samples.pollFirst();
            counts.merge(Integer.parseInt(old.substring(0, old.indexOf(','))), -1, Integer::sum);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
