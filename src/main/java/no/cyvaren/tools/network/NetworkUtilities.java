package no.cyvaren.tools.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * @brief Class that provides Network utility methods. Methods are static, thus no instance needs to be created to
 * use this class
 */
public final class NetworkUtilities {

    /**
     * Check if there is an available network connection
     *
     * @param context  context for the activity or services making the call
     * @param wifiOnly set true to accept only wifi connections
     * @return true if a connection is available
     */
    public static boolean doConnectivityCheck(Context context, boolean wifiOnly) {
        ConnectivityManager connectivityManager;
        // The context must be non-null. The service result is used unchecked.
        connectivityManager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo lNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // A null result means there is no active network. A network that is still connecting
        // counts as unavailable too.
        if (lNetworkInfo == null || lNetworkInfo.getState() != NetworkInfo.State.CONNECTED) {
            return false;
        }

        //when wifiOnly is set, only wifi or WiMAX connections are accepted
        if (wifiOnly && lNetworkInfo.getType() != ConnectivityManager.TYPE_WIFI && lNetworkInfo.getType() != ConnectivityManager.TYPE_WIMAX) {
            return false;
        }
        
        return true;
    }

    /**
     * Get information about the connection to the network.
     *
     * @param context     context for the activity or services making the call
     * @param subTypeName set true to get the subtype name instead of the type name
     * @return the name of the connection type, or "No connection" if not connected
     */
    public static String getNetworkConnectionType(Context context, boolean subTypeName) {
        ConnectivityManager connectivityManager;
        connectivityManager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo lNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // Returns the same text as a non-connected state, so callers cannot tell the two apart.
        if (lNetworkInfo == null) {
            return "No connection";
        }
        if (lNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
            // The type name (for example "WIFI") versus the finer-grained subtype name of the same
            // network.
            if (subTypeName) {
                return lNetworkInfo.getSubtypeName();
            } else {
                return lNetworkInfo.getTypeName();
            }
        } else {
            return "No connection";
        }

    }

}
