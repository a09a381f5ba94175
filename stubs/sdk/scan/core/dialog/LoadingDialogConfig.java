/* Stand-in for the QBar scan kit's loading dialog settings (not served). */
package sdk.scan.core.dialog;

public class LoadingDialogConfig {
    public String message;
}
