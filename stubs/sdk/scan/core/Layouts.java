/* Stand-in for the QBar scan kit's layout ids (not served); the layout is res/layout/qbar_scan_activity.xml. */
package sdk.scan.core;

import com.velsatro.scanner.R;

public class Layouts {
    public static int activityScan = R.layout.qbar_scan_activity;
}
