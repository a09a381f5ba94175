/*
 * Tracks connectivity by registering itself as a callback for all networks. Each gain or loss of a
 * network is posted to EventBus and, when the accessibility component API exists, dispatched there
 * with the Network attached. Gaining a network also starts a sync unless one is already running.
 * getNetworkStatus gives a one-off reading without registering anything.
 */
package pcg.talkbackplus;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;

import org.greenrobot.eventbus.EventBus;

import com.velsatro.ReflectModel;

import app.events.SyncHelper;

import event.Event;

@ReflectModel
public class NetworkMonitor extends ConnectivityManager.NetworkCallback {

    public static final String TAG = "NetworkMonitor";

    /**
     * NETWORK_UNKNOWN is the value reported when the status check itself throws.
     */
    public static final int NETWORK_INVALID = -1;
    public static final int NETWORK_UNKNOWN = 0;
    public static final int NETWORK_VALID = 1;

    private ConnectivityManager mConnectivityManager;
    private Context mContext;

    public NetworkMonitor(Context context) {
        mContext = context;
    }

    private void logSpecial(String content) {
    }

    /**
     * Returns NETWORK_INVALID when there is no active network, or when the active one lacks the
     * validated capability. It returns NETWORK_VALID only when the system has validated internet
     * access. For example, a connected Wi-Fi network without the validated capability yields -1.
     */
    public static int getNetworkStatus(Context context){
        try {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            Network n = cm.getActiveNetwork();
            if (n == null){
                return NETWORK_INVALID;
            }
            NetworkCapabilities nc = cm.getNetworkCapabilities(n);
            if (nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)){
                return NETWORK_VALID;
            }
        }catch (Exception e){
            return 0;
        }
        return NETWORK_INVALID;
    }

    /**
     * A no-op until turnOn has obtained the manager.
     */
    public void turnOff(){
        if (mConnectivityManager == null){
            return;
        }
        mConnectivityManager.unregisterNetworkCallback(this);
    }

    public void turnOn(){
        // Without the network-state permission nothing is registered, and no callbacks arrive.
        if (mContext.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED){
            if (mConnectivityManager == null) {
                mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            // A request with no capabilities set matches every network, so callbacks fire for any
            // network.
            NetworkRequest request = new NetworkRequest.Builder().build();
            // ConnectivityManager rejects registering the same callback twice, so each turnOn
            // should be paired with a turnOff.
            mConnectivityManager.registerNetworkCallback(request, this);
        }
    }

    @Override
    public void onAvailable(@NonNull Network network) {
        super.onAvailable(network);
        EventBus.getDefault().post(new Event<>("MESSAGE_ON_NETWORK_AVAILABLE"));
        if (TalkbackplusApplication.getAccComponentApi() != null){
            TalkbackplusApplication.getAccComponentApi()
                    .dispatch(new Event<>("MESSAGE_ON_NETWORK_AVAILABLE", network));
            // Sync is started only when the accessibility component API is present, and never
            // while a sync is already in progress.
            if (!SyncHelper.isSyncing()) {
                SyncHelper.startSync(mContext.getApplicationContext());
            }
        }
        logSpecial("onNetworkAvailable");
    }

    @Override
    public void onLost(@NonNull Network network) {
        super.onLost(network);
        EventBus.getDefault().post(new Event<>("MESSAGE_ON_NETWORK_LOST"));
        if (TalkbackplusApplication.getAccComponentApi() != null) {
            TalkbackplusApplication.getAccComponentApi().dispatch(new Event<>("MESSAGE_ON_NETWORK_LOST", network));
        }
        logSpecial("onNetworkLost");
    }
}
