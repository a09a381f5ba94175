/*
 * A generic RecyclerView adapter where subclasses supply, per view type, either a layout id or a
 * ready-made View, and bind each item in convert. It also holds a view holder that caches child
 * lookups and a chainable row model for settings-style lists. onCreateViewHolder tries
 * getLayoutView first and falls back to inflating getLayoutId. onBindViewHolder hands the item at
 * the position to convert. setData only swaps the list reference and sends no notify, so the
 * caller must trigger a refresh.
 */
package com.velsatro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

@ReflectModel
public abstract class QuickAdapter<T> extends RecyclerView.Adapter<QuickAdapter.VH> {
    /**
     * Backing list. It may be null, and getItemCount, onBindViewHolder, getItemData and
     * getDataPosition all treat null as an empty list.
     */
    private List<T> mDatas;

    public QuickAdapter() {
    }

    public QuickAdapter(List<T> mDatas) {
        this.mDatas = mDatas;
    }

    public List<T> getData() {
        return mDatas;
    }

    public void setData(List<T> mDatas) {
        this.mDatas = mDatas;
    }

    /**
     * Layout resource inflated for a view type when getLayoutView returns null. A value of 0 or
     * below gives an empty placeholder View instead.
     */
    public abstract int getLayoutId(int viewType);

    public abstract void convert(VH holder, T data, int position);

    /**
     * Hook for building the item view in code. Any non-null result is used directly, and
     * getLayoutId is then not called for that view type.
     */
    public View getLayoutView(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public int getItemCount() {
        return mDatas == null ? 0 : mDatas.size();
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        // An empty or null list skips binding rather than reaching get, which would throw
        // IndexOutOfBoundsException for any position.
        if (mDatas == null || mDatas.size() == 0) {
            return;
        }
        convert(holder, mDatas.get(position), position);
    }

    @Override
    public QuickAdapter.VH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = getLayoutView(parent, viewType);
        if (view != null) {
            return new VH(view);
        }

        return VH.create(parent, getLayoutId(viewType));
    }

    /**
     * Bounds-checked lookup. It returns null for a null list or for a position outside 0..size-1;
     * for example, position 3 on a 3-item list gives null.
     */
    public T getItemData(int position) {
        if (mDatas == null) {
            return null;
        }
        if (position >= 0 && position <= mDatas.size() - 1) {
            return mDatas.get(position);
        }
        return null;
    }

    /**
     * Returns the index of the first element equal to dt by equals, or -1 when absent. The
     * getItemCount check also keeps a null list from reaching indexOf. ListItemModel declares no
     * equals, so for it this matches by identity.
     */
    public int getDataPosition(T dt){
        if(getItemCount() == 0){
            return -1;
        }
        return getData().indexOf(dt);
    }

    /**
     * Holder that keeps its own itemView reference plus a per-holder cache of child views keyed by
     * resource id.
     */
    public static class VH extends RecyclerView.ViewHolder {
        public View itemView;
        public SparseArray<View> views;

        public VH(@NonNull View itemView) {
            super(itemView);
            this.itemView = itemView;
            views = new SparseArray<>();
        }

        public static VH create(ViewGroup parent, int layoutId) {
            // A non-positive layout id yields a bare View, so creation never tries to inflate an
            // invalid resource.
            if (layoutId <= 0) {
                return new VH(new View(parent.getContext()));
            }
            Context context = parent.getContext();
            LayoutInflater mInflater = LayoutInflater.from(context);
            // Passes the parent so the layout params resolve, with attachToRoot false because
            // RecyclerView attaches the view itself.
            View itemView = mInflater.inflate(layoutId, parent, false);
            return new VH(itemView);
        }

        /**
         * Returns the child with resId, cast to whatever type the caller assigns it to; a wrong
         * target type fails with ClassCastException at the call site. A failed lookup stores null,
         * which get cannot tell apart from a miss, so an absent id is searched again on every
         * call.
         */
        public <T extends View> T findView(int resId) {
            View v = views.get(resId);
            if (v == null) {
                v = this.itemView.findViewById(resId);
                views.put(resId, v);
            }
            return (T) v;
        }

        /**
         * Expects resId to name a TextView inside this item. An id that is not found leads to a
         * NullPointerException on setText.
         */
        public void setText2(int resId, String value) {
            TextView text = findView(resId);
            text.setText(value);
        }

        /**
         * res is unboxed for setImageResource, so a null Integer throws NullPointerException.
         */
        public void setImageRes(int resId, Integer res) {
            ImageView imageView = findView(resId);
            imageView.setImageResource(res);
        }
    }

    /**
     * Row model holding a key, a type constant, display text and several optional icon sources.
     * Every setter returns this so calls can be chained.
     */
    @ReflectModel
    public static class ListItemModel {

        public final static int TYPE_GROUP = 1;
        public final static int TYPE_ITEM = 2;
        public final static int TYPE_TEXT = 3;
        public final static int TYPE_SWITCH = 4;
        public final static int TYPE_TIP = 5;
        public final static int TYPE_RADIO = 6;
        public final static int TYPE_MORE = 7;
        public final static int TYPE_PLACEHOLDER = 8;
        public final static int TYPE_CUSTOM_VIEW = 9;

        /**
         * Row identifier. SimpleDiffAdapter treats rows with equal keys at the same index as
         * unchanged.
         */
        private String key;
        private Integer type;
        private String text;
        private Integer icon;
        private String desc;
        private String hint;
        private String value;
        /**
         * enabled, visible and expand start true; checked starts false and groupId 0.
         */
        private boolean enabled = true;
        private boolean visible = true;
        private boolean showRightIcon;
        private boolean checked;
        private boolean expand = true;
        private String groupKey;
        private int groupId;
        private Uri uri;
        private File file;
        private Drawable drawableIcon;
        private Bitmap bitmapIcon;
        private String base64Icon;
        private String urlIcon;
        /**
         * Free-form payload. SimpleDiffAdapter compares it by reference when the keys of two rows
         * do not match.
         */
        private Object data;

        /**
         * Every constructor ends in the five-argument one. Example: ListItemModel("k", "t") passes
         * through the three- and four-argument forms and ends with type TYPE_ITEM, icon 0,
         * showRightIcon true and value null.
         */
        public ListItemModel(String key, String text) {
            this(key, text, TYPE_ITEM);
        }

        public ListItemModel(String key, String text, Integer type) {
            this(key, text, type, 0);
        }

        /**
         * Same defaults as the two-argument form, with value set after the chain returns.
         */
        public ListItemModel(String key, String text, String value) {
            this(key, text, TYPE_ITEM, value, 0, true);
        }

        public ListItemModel(String key, String text, String value, Integer icon) {
            this(key, text, TYPE_ITEM, value, icon, true);
        }

        public ListItemModel(String key, String text, Integer type, Integer icon) {
            this(key, text, type, icon, true);
        }

        /**
         * Sets value last because the delegated constructor leaves it null.
         */
        public ListItemModel(String key, String text, Integer type, String value, Integer icon, boolean showRightIcon) {
            this(key, text, type, icon, showRightIcon);
            this.value = value;
        }

        public ListItemModel(String key, String text, Integer type, Integer icon, boolean showRightIcon) {
            this.key = key;
            this.text = text;
            this.type = type;
            this.icon = icon;
            this.showRightIcon = showRightIcon;
        }

        public String getKey() {
            return key;
        }

        public ListItemModel setKey(String key) {
            this.key = key;
            return this;
        }

        public Integer getType() {
            return type;
        }

        public ListItemModel setType(Integer type) {
            this.type = type;
            return this;
        }

        public String getText() {
            return text;
        }

        public ListItemModel setText(String text) {
            this.text = text;
            return this;
        }

        public Integer getIcon() {
            return icon;
        }

        public ListItemModel setIcon(Integer icon) {
            this.icon = icon;
            return this;
        }

        public String getDesc() {
            return desc;
        }

        public ListItemModel setDesc(String desc) {
            this.desc = desc;
            return this;
        }

        public String getValue() {
            return value;
        }

        public ListItemModel setValue(String value) {
            this.value = value;
            return this;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public ListItemModel setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public boolean isShowRightIcon() {
            return showRightIcon;
        }

        public ListItemModel setShowRightIcon(boolean showRightIcon) {
            this.showRightIcon = showRightIcon;
            return this;
        }

        public boolean isChecked() {
            return checked;
        }

        public ListItemModel setChecked(boolean checked) {
            this.checked = checked;
            return this;
        }

        public boolean isExpand() {
            return expand;
        }

        public ListItemModel setExpand(boolean expand) {
            this.expand = expand;
            return this;
        }

        public String getGroupKey() {
            return groupKey;
        }

        public ListItemModel setGroupKey(String groupKey) {
            this.groupKey = groupKey;
            return this;
        }

        public Object getData() {
            return data;
        }

        public ListItemModel setData(Object data) {
            this.data = data;
            return this;
        }

        public int getGroupId() {
            return groupId;
        }

        public ListItemModel setGroupId(int groupId) {
            this.groupId = groupId;
            return this;
        }

        public Uri getUri() {
            return uri;
        }

        public ListItemModel setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public File getFile() {
            return file;
        }

        public ListItemModel setFile(File file) {
            this.file = file;
            return this;
        }

        public Drawable getDrawableIcon() {
            return drawableIcon;
        }

        public ListItemModel setDrawableIcon(Drawable drawableIcon) {
            this.drawableIcon = drawableIcon;
            return this;
        }

        public Bitmap getBitmapIcon() {
            return bitmapIcon;
        }

        public ListItemModel setBitmapIcon(Bitmap bitmapIcon) {
            this.bitmapIcon = bitmapIcon;
            return this;
        }

        public String getBase64Icon() {
            return base64Icon;
        }

        public ListItemModel setBase64Icon(String base64Icon) {
            this.base64Icon = base64Icon;
            return this;
        }

        public String getUrlIcon() {
            return urlIcon;
        }

        public ListItemModel setUrlIcon(String urlIcon) {
            this.urlIcon = urlIcon;
            return this;
        }

        public boolean isVisible() {
            return visible;
        }

        public ListItemModel setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        public String getHint() {
            return hint;
        }

        public ListItemModel setHint(String hint) {
            this.hint = hint;
            return this;
        }
    }

    public interface ItemAction<T> {
        // data T and position
        void onItemAction(T data, int position);
    }
}
