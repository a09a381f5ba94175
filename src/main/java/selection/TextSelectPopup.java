package selection;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Text selection on a TextView: a long press selects its whole text (highlighted) unless the
 * listener intercepts it, and asks for the menu; a tap clears the selection. The menu itself
 * (items, click callback and looks given to the builder) is shown by the caller.
 */
public class TextSelectPopup {

    public interface SelectListener {
        void onTextChanged(String text);

        void onTextSelected(String text);

        void onSelectionCleared();

        void onTextClick();

        void onLongClick(View view);

        void onShowMenu();

        void onDismissMenu();

        void onSpanClick(View view, String text);

        boolean onInterceptSelection();

        void onDismiss();
    }

    public interface OnMenuItemClick {
        void onItemClick(int id);
    }

    public static class Builder {
        private final TextView textView;
        private int highlightColor = 0x6627C393;
        private int textColor;
        private float textSize;
        private boolean copyEnabled;
        private boolean selectAllEnabled;
        private boolean searchEnabled;
        private boolean translateEnabled;
        private int maxLines;
        private int maxWidth;
        private int style;
        private int padding;
        private int handleLeft;
        private int handleRight;
        private OnMenuItemClick menuItemClick;
        private final List<SelectItem> items = new ArrayList<>();

        public Builder(TextView textView) {
            this.textView = textView;
        }

        public Builder setTextColor(int color) {
            textColor = color;
            return this;
        }

        public Builder setTextSize(float size) {
            textSize = size;
            return this;
        }

        public Builder setHighlightColor(int color) {
            highlightColor = color;
            return this;
        }

        public Builder setCopyEnabled(boolean enabled) {
            copyEnabled = enabled;
            return this;
        }

        public Builder setSelectAllEnabled(boolean enabled) {
            selectAllEnabled = enabled;
            return this;
        }

        public Builder setSearchEnabled(boolean enabled) {
            searchEnabled = enabled;
            return this;
        }

        public Builder setTranslateEnabled(boolean enabled) {
            translateEnabled = enabled;
            return this;
        }

        public Builder setMaxLines(int lines) {
            maxLines = lines;
            return this;
        }

        public Builder setMaxWidth(int width) {
            maxWidth = width;
            return this;
        }

        public Builder setStyle(int style) {
            this.style = style;
            return this;
        }

        public Builder setPadding(int padding) {
            this.padding = padding;
            return this;
        }

        public Builder setHandleDrawables(int left, int right) {
            handleLeft = left;
            handleRight = right;
            return this;
        }

        public Builder setOnMenuItemClick(OnMenuItemClick click) {
            menuItemClick = click;
            return this;
        }

        public Builder addItem(int icon, String title, int id) {
            items.add(new SelectItem(icon, title, id));
            return this;
        }

        public TextSelectPopup build() {
            return new TextSelectPopup(this);
        }
    }

    private final TextView textView;
    private final int highlightColor;
    private SelectListener listener;
    private BackgroundColorSpan highlight;

    private TextSelectPopup(Builder builder) {
        textView = builder.textView;
        highlightColor = builder.highlightColor;
        textView.setOnLongClickListener(this::onLongClick);
        textView.setOnClickListener(v -> {
            if (highlight != null) {
                clearSelection();
            }
            if (listener != null) {
                listener.onTextClick();
            }
        });
    }

    public void setSelectListener(SelectListener listener) {
        this.listener = listener;
    }

    private boolean onLongClick(View view) {
        if (listener != null && listener.onInterceptSelection()) {
            return true;
        }
        CharSequence text = textView.getText();
        Spannable spannable = text instanceof Spannable ? (Spannable) text : new SpannableString(text);
        if (highlight != null) {
            spannable.removeSpan(highlight);
        }
        highlight = new BackgroundColorSpan(highlightColor);
        spannable.setSpan(highlight, 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (spannable != text) {
            textView.setText(spannable, TextView.BufferType.SPANNABLE);
        }
        if (listener != null) {
            listener.onTextSelected(spannable.toString());
            listener.onLongClick(view);
        }
        return true;
    }

    private void clearSelection() {
        if (textView.getText() instanceof Spannable) {
            ((Spannable) textView.getText()).removeSpan(highlight);
        }
        highlight = null;
        if (listener != null) {
            listener.onSelectionCleared();
            listener.onDismissMenu();
        }
    }

    /** Clears the selection and ends it. */
    public void close() {
        if (highlight != null) {
            clearSelection();
        }
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
