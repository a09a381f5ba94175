/* Stand-in for the QBar scan kit's view ids (not served). */
package sdk.scan.core;

import com.velsatro.scanner.R;

public class ViewIds {
    public static int scanDetectView = R.id.scanDetectView;
    public static int flashButton = R.id.flashButton;
}
