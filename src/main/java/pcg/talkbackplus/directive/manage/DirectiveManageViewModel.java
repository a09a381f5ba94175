/*
 * Android view model that owns a ShortcutCatalog built from the application context and hands the
 * directive list screen its data.
 */
package pcg.talkbackplus.directive.manage;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;

import com.velsatro.db.model.UserDirective;

import java.util.List;

import app.service.ShortcutCatalog;

public class DirectiveManageViewModel extends AndroidViewModel {
    public ShortcutCatalog repository;

    public DirectiveManageViewModel(@NonNull Application application) {
        super(application);
        repository = new ShortcutCatalog(application.getApplicationContext());
    }

    /**
     * Passes the directive to the catalog's deleteDirectiveByObject and returns that call's long
     * result unchanged. getDirectives returns the catalog's user directives with no filtering.
     */
    public long saveDirective(UserDirective directive) {
        return repository.deleteDirectiveByObject(directive);
    }

    public List<UserDirective> getDirectives() {
        return repository.getUserDirectives();
    }
}
