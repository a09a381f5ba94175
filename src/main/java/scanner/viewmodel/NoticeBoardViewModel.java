/*
 * Holds one NoticeBoardStorage, built from the application when the view model is created and
 * exposed as a public field.
 */
package scanner.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import app.service.NoticeBoardStorage;

public class NoticeBoardViewModel extends AndroidViewModel {

    public NoticeBoardStorage repository;

    public NoticeBoardViewModel(@NonNull Application application) {
        super(application);
        repository = new NoticeBoardStorage(application);
    }
}
