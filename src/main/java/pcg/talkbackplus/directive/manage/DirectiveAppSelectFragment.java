/*
 * Fragment whose page content is the directive app-selection layout, inflated without attaching it
 * to the container because the fragment machinery attaches the returned view itself.
 */
package pcg.talkbackplus.directive.manage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.resources.LayoutRes2;

import com.velsatro.fragment.BaseFragment;

public class DirectiveAppSelectFragment extends BaseFragment {
    @Nullable
    @Override
    public View createContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes2.fragment_directive_app_select, container, false);
    }
}
