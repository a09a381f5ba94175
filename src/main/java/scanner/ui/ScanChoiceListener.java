/*
 * Forwards choices from the scan result popup menu to the fragment's ScanViewModel. Each call
 * carries the PreferenceChoice this listener was built for, so the view model knows which result
 * the choice answers.
 */
package scanner.ui;

import scanner.viewmodel.ScanViewModel;

public class ScanChoiceListener implements PopupMenu.ChoiceListener {
    private ScanQrcodeFragment fragment;
    private ScanViewModel.PreferenceChoice preferenceChoice;
    public ScanChoiceListener(ScanQrcodeFragment fragment, ScanViewModel.PreferenceChoice choice) {
        this.fragment = fragment;
        this.preferenceChoice = choice;
    }

    @Override
    public void onSelect(int pos, boolean sticky) {
        ScanViewModel viewModel = ScanQrcodeFragment.getScanViewModel(fragment);
        viewModel.choosePreference(fragment.shareSheet.getPreferences(), pos, sticky, preferenceChoice);
    }

    @Override
    public void onConfirm(String labelName, String preference) {
        ScanViewModel viewModel = ScanQrcodeFragment.getScanViewModel(fragment);

        // Confirm sends the sheet's current title, while select sends its preference list plus the
        // tapped position.
        viewModel.cancelPreference(labelName, preference, fragment.shareSheet.getTitle(), preferenceChoice);
    }
}
