/*
 * Handles the preference popup's two outcomes for one preference choice, passing each to the scan
 * view model and then dismissing the popup.
 */
package scanner.ui;

import scanner.viewmodel.ScanViewModel;

class ScanActionListener implements PopupMenu.ChoiceListener {

    private final QuickPanelScan scanPanel;
    private final ScanViewModel.PreferenceChoice choice;
    
    public ScanActionListener(QuickPanelScan scanPanel, ScanViewModel.PreferenceChoice choice) {
        this.scanPanel = scanPanel;
        this.choice = choice;
    }
    
    @Override
    public void onConfirm(String text, String value) {
        // The popup's current title goes to cancelPreference together with the entered text and
        // value.
        QuickPanelScan.getViewModel(scanPanel).cancelPreference(
                text,
                value,
                QuickPanelScan.getController(scanPanel).getTitle(),
                choice);
        QuickPanelScan.getController(scanPanel).dismiss();
    }
    
    @Override
    public void onSelect(int position, boolean value) {
        QuickPanelScan.getViewModel(scanPanel).choosePreference(
                QuickPanelScan.getController(scanPanel).getPreferences(),
                position,
                value,
                choice);
        QuickPanelScan.getController(scanPanel).dismiss();
        
        // A selection also finishes the overlay if one is still attached; a confirm does not.
        if (QuickPanelScan.getOverlay(scanPanel) != null) {
            QuickPanelScan.getOverlay(scanPanel).finish("jump");
        }
    }
}
