package app.accessibility;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Host Utils
 */
public class NetworkUtils {

    /**
     * Gets local ip address.
     *
     * @return the local ip address
     */
    public static String getLocalIpAddress() {
        String result = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
                        // Returns the first address that is neither loopback nor link-local, which
                        // may be IPv4 or IPv6 depending on interface order.
                        result = inetAddress.getHostAddress();
                        return result;
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
        // Null when no such address exists or the interfaces can't be listed.
        return result;
    }

    /**
     * Gets ip address 2.
     *
     * @param context the context
     * @return the ip address 2
     */
    public static String getIpAddress2(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // 判断wifi是否开启
        if (manager.isWifiEnabled()) {
            WifiInfo wifiInfo = manager.getConnectionInfo();
            return wifiInfo.getIpAddress() != 0 ? formatIpAddress(wifiInfo.getIpAddress()) : getLocalIpAddress();
        } else {
            return getLocalIpAddress();
        }
    }

    /**
     * Format ip address string.
     *
     * @param i the ip address as an int
     * @return the string
     */
    public static String formatIpAddress(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

}
