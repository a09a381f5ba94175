package tap;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

/**
 * Base of the detectors that recognise taps on the phone's back from its motion sensors
 * (TapSensorDetector, TopTapDetector). It listens to the accelerometer, the gyroscope and the
 * linear acceleration on the handler's thread while active; each detector reads the sensors it
 * needs and tells its listener what it recognised.
 */
public abstract class BaseSensorDetector implements SensorEventListener {
    public static final int[] SENSOR_TYPES = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_LINEAR_ACCELERATION};
    /** How long the motion after a tap is watched before the tap counts. */
    public static final long CONFIRM_WINDOW_MS = 200;

    public final Context context;
    public final DetectorListener listener;
    public final SensorManager sensorManager;
    public final StillDetector stillDetector;
    public final WindowDetector windowDetector;
    public Handler handler;
    public boolean registered;

    /** tapWindowMs: how long the phone must lie still after a recognised tap to report it static. */
    public BaseSensorDetector(Context context, DetectorListener listener, int tapWindowMs) {
        this.context = context;
        this.listener = listener;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.stillDetector = new StillDetector(tapWindowMs * 1_000_000L);
        this.windowDetector = new WindowDetector(CONFIRM_WINDOW_MS * 1_000_000L);
    }

    /** Whether the device has the accelerometer and gyroscope that the detectors read. */
    public static boolean isAvailable(Context context) {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensors != null && sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
                && sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    /** Creates the recogniser afresh (state of earlier samples dropped). */
    public abstract void startRecognizer();

    public abstract void onStart();

    /** Starts listening, with sensor events delivered on the handler's thread. */
    public void register(Handler handler) {
        this.handler = handler;
        startRecognizer();
        listen();
    }

    /** Listens again after deactivate; reset drops what the recogniser holds. */
    public void activate(boolean reset) {
        if (reset) {
            startRecognizer();
        }
        listen();
    }

    public void deactivate() {
        if (registered) {
            sensorManager.unregisterListener(this);
            registered = false;
        }
    }

    private void listen() {
        if (registered || sensorManager == null || handler == null) {
            return;
        }
        for (int type : SENSOR_TYPES) {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            if (sensor != null) {
                registered |= sensorManager.registerListener(this, sensor,
                        SensorManager.SENSOR_DELAY_FASTEST, handler);
            }
        }
    }
}
