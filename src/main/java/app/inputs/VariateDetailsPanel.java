/*
 * Builds the detail rows shown for a variate and returns them as Android views, followed by a
 * blank spacer. Each row is a FormField. Type and scope rows always appear, time limit and initial
 * value only for scope 2, a separator row only for string variates, and a current-value row always
 * comes last. Values are chosen by variate type. File variates list the value of each VariateItem,
 * string variates use their saved strings or raw value, and other types join their label or value
 * arrays through OverlayFormAdapter.joinStrings.
 */
package app.inputs;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.form3.FormField;
import app.form.OverlayFormAdapter;
import app.model.BaseVariate;
import app.model.FileVariate;
import app.model.StringVariate;
import app.resources.StyleRes;

import com.velsatro.rpa.variate.Variate;

import java.util.List;
import java.util.stream.Collectors;

import app.api.VariateItem;
import app.util.DeviceUtils;
import util.ListUtils;

public class VariateDetailsPanel extends OverlayFormAdapter {

    public VariateDetailsPanel(Context context) {
        super(context);
    }

    public List<View> createDetailViews(BaseVariate variate) {
        List<FormField<String>> fields = ListUtils.newList();

        // The labels come from static name lookups on Variate and BaseVariate, so each row shows a
        // display name instead of the stored code.
        fields.add(new FormField<String>().setKind(14).setName("variateType")
                .setMaxWidth(76).setLabel("变量类型")
                .setValue(Variate.getTypeLabel(variate.getType())).setGravity(StyleRes.defaultStyle).setMinWidth(StyleRes.defaultStyle));
        fields.add(new FormField<String>().setName("scope").setLabel("作用范围")
                .setKind(14).setMaxWidth(76)
                .setValue(BaseVariate.scopeName(variate.getScope())).setGravity(StyleRes.defaultStyle).setMinWidth(StyleRes.defaultStyle));
        // Scope 2 is the only case with a time-limit row; the same test gates the initial-value
        // row below.
        if (variate.getScope() == 2) {
            fields.add(new FormField<String>().setName("timeLimit").setLabel("时效性")
                    .setKind(14).setMaxWidth(76)
                    .setValue(BaseVariate.timeLimitName(variate.getTimeLimit())).setGravity(StyleRes.defaultStyle).setMinWidth(StyleRes.defaultStyle));
        }
        // Computed once and reused for both the separator row and the choice of how values are
        // shown.
        boolean isStringVariate = variate instanceof StringVariate;
        if (isStringVariate) {
            fields.add(new FormField<String>().setName("splitString").setLabel("分组符")
                    .setKind(14).setMaxWidth(76)
                    .setValue(StringVariate.separatorName(((StringVariate) variate).getSeparatorType()))
                    .setGravity(StyleRes.defaultStyle).setMinWidth(StyleRes.defaultStyle));
        }

        if (variate.getScope() == 2) {
            FormField item = new FormField()
                    .setName("initValue").setLabel("初始值").setMaxWidth(76).setGravity(StyleRes.defaultStyle).setMinWidth(StyleRes.defaultStyle)
                    .setHintAlias("\u7A7A\u503C");
            // File variates list the value of each cached file; a null array leaves the list empty
            // instead of failing.
            if (variate instanceof FileVariate) {
                FileVariate fileVariate = (FileVariate) variate;
                List<Object> fv = ListUtils.newList();
                VariateItem[] cachedFiles = fileVariate.getCachedFiles();
                if (cachedFiles != null) {
                    for (VariateItem file : cachedFiles) {
                        fv.add(file.getValue());
                    }
                }
                item.setKind(15).setValue(fv).setWidth(-1).setWrapContent(false).setLines(3);
            } else if (isStringVariate) {
                StringVariate stringVariate = (StringVariate) variate;
                item.setKind(14);
                // String variates show their saved strings instead of the label array used for
                // other types.
                item.setValue(OverlayFormAdapter.joinStrings(stringVariate.getSavedStrings()));
            } else {
                item.setKind(14);
                item.setValue(OverlayFormAdapter.joinStrings(variate.getLabelArray()));
            }
            fields.add(item);
        }

        FormField item = new FormField()
                .setName("value").setLabel("当前值").setMaxWidth(76).setGravity(StyleRes.defaultStyle).setMinWidth(StyleRes.defaultStyle)
                .setHintAlias("\u7A7A\u503C");
        if (variate instanceof FileVariate) {
            FileVariate fileVariate = (FileVariate) variate;
            List<Object> fv = ListUtils.newList();
            // The current-value row lists getFiles, whereas the initial-value row above lists
            // getCachedFiles.
            VariateItem[] cachedFiles = fileVariate.getFiles();
            if (cachedFiles != null) {
                for (VariateItem file : cachedFiles) {
                    fv.add(file.getValue());
                }
            }
            item.setKind(15).setValue(fv).setWidth(-1).setWrapContent(false).setLines(3).setMultiline(true);
        } else {
            item.setKind(16);
            if (isStringVariate) {
                StringVariate stringVariate = (StringVariate) variate;
                // Separator code 1 sets the keyboard to a newline and code 2 to "@@"; any other
                // code sets none.
                if (stringVariate.getSeparatorType() == 1) {
                    item.setKeyboard("\n");
                } else if (stringVariate.getSeparatorType() == 2) {
                    item.setKeyboard("@@");
                }
                // String variates pass the raw value unchanged, while the other types join their
                // value array.
                item.setValue(variate.getValue());
            } else {
                item.setValue(OverlayFormAdapter.joinStrings(variate.getValueArray()));
            }
        }
        fields.add(item);

        // The views keep the order in which the fields were added above.
        List<View> views = fields.stream().map(field -> createView(field)).collect(Collectors.toList());

        View padding = new FrameLayout(getContext());
        // The spacer spans the full width, and its height is DeviceUtils.dpToPx of 30 for this
        // context.
        padding.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DeviceUtils.dpToPx(getContext(), 30.0F)));
        views.add(padding);
        return views;
    }

}
