/*
 * Holds one preference entry as read by Gson: plain fields for type, key, texts and value, plus a
 * free-form properties map in which nested JSON arrives as List and LinkedTreeMap objects. The
 * list getters (getDataList, getLinkDataList, getFilterNames) read a named entry from that map on
 * first call and turn it into typed objects through the getLinkedMap helpers. Each then caches its
 * result in a private field, so changes to properties after a cache is filled are not seen. The
 * flag getters read boolean entries from the same map and fall back to false when an entry is
 * absent or has the wrong type.
 */
package com.velsatro.model.preference;

import com.google.gson.internal.LinkedTreeMap;
import com.velsatro.QuickAdapter;
import com.velsatro.ReflectModel;

import util.ListUtils;

import java.util.List;
import java.util.Map;

@ReflectModel
public class PreferenceDataItem {
    /**
     * These are the values compared against type; the numbering skips 3 and 4.
     */
    public static final int TYPE_TITLE = 1;
    public static final int TYPE_BLOCK = 2;
    public static final int TYPE_VIDEO = 5;
    public static final int TYPE_IMAGE = 6;
    public static final int TYPE_SETTING = 7;
    public static final int TYPE_NAVIGATION = 8;
    public static final int TYPE_COLLAPSE = 9;
    public static final int TYPE_SPINNER = 10;
    public static final int TYPE_TWO_LINK = 11;
    public static final int TYPE_GRID = 12;

    int type;
    String key;
    String parentKey;
    String text;
    String desc;
    String desc_html;
    String value;
    String valueText;
    String control;
    /**
     * Free-form settings from the JSON, where nested objects are LinkedTreeMap and arrays are
     * List, as the getters cast them. If this is null, every property getter returns its default.
     */
    Map<String, Object> properties;
    /**
     * Starts as true; setShow or a deserialized value can change it.
     */
    boolean show = true;

    /**
     * Caches for the list getters; null means the list is not built yet, and getFilterNames leaves
     * its cache null when the property is not a list.
     */
    private List<QuickAdapter.ListItemModel> mDataList;
    private List<String> mFilterNames;
    private List<LinkData> mLinkList;

    /**
     * A missing key gives defaultValue, and a stored null or non-Boolean value makes the cast
     * throw, which also yields defaultValue.
     */
    private boolean getLinkedMapBoolean(LinkedTreeMap<String, Object> map, String key, boolean defaultValue){
        boolean value;
        try {
            value = (boolean) map.getOrDefault(key, defaultValue);
        } catch (Exception e) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Gson parses JSON numbers into a map as Double, so the value is read as a Number and converted
     * to int. For example, "icon": 3 is stored as 3.0 and this returns 3. A non-numeric value
     * returns defaultValue.
     */
    private int getLinkedMapInteger(LinkedTreeMap<String, Object> map, String key, int defaultValue){
        int value;
        try {
            value = ((Number) map.getOrDefault(key, defaultValue)).intValue();
        } catch (Exception e) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Returns the value's toString(), so a Gson number 3 comes back as "3.0". A missing key with a
     * null default, or a stored null, makes toString throw, and the catch returns defaultValue.
     */
    private String getLinkedMapStr(LinkedTreeMap<String, Object> map, String key, String defaultValue){
        String value;
        try {
            value = map.getOrDefault(key, defaultValue).toString();
        } catch (Exception e) {
            value = defaultValue;
        }
        return value;
    }

    public String getControl() {
        return control;
    }

    /**
     * Builds the list once from the data_list property and caches it in mDataList, so later calls
     * return the same list even if properties change. An absent or non-list property gives an
     * empty list.
     */
    public List<QuickAdapter.ListItemModel> getDataList() {
        if (mDataList != null) {
            return mDataList;
        }
        mDataList = ListUtils.newList();
        Object value = this.getProperty("data_list");
        if (value instanceof List) {
            List<Object> data = ((List<Object>) value);
            // An empty source list leaves the new empty mDataList as the cached result.
            if (data.size() == 0) {
                return mDataList;
            } else if (data.get(0) instanceof QuickAdapter.ListItemModel) {
                mDataList = (List<QuickAdapter.ListItemModel>) value;
                return mDataList;
            } else {
                // Otherwise each element is cast to a Gson map. Null entries are skipped, and an
                // element of any other type fails the cast with an exception the caller receives.
                for (int j = 0; j < data.size(); j++) {
                    Object o = data.get(j);
                    if (o != null) {
                        LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) o;
                        String key = getLinkedMapStr(map, "key", "");
                        String text = getLinkedMapStr(map, "text", "");
                        // url, base64_icon and url_icon default to null, while a missing key or
                        // text becomes an empty string.
                        String url = getLinkedMapStr(map, "url", null);
                        String base64Icon = getLinkedMapStr(map, "base64_icon", null);
                        String urlIcon = getLinkedMapStr(map, "url_icon", null);
                        // Example: {"key":"a","text":"A","icon":2} gives key "a", text "A", icon 2
                        // (read from Gson's 2.0), show_right_icon false, and null url and icons.
                        int icon = getLinkedMapInteger(map, "icon", 0);
                        boolean show_right_icon = getLinkedMapBoolean(map, "show_right_icon", false);
                        QuickAdapter.ListItemModel model = new QuickAdapter.ListItemModel(key, text);
                        model.setShowRightIcon(show_right_icon);
                        // The map's url is carried in the model's value.
                        model.setValue(url);
                        model.setBase64Icon(base64Icon);
                        model.setIcon(icon);
                        model.setUrlIcon(urlIcon);
                        mDataList.add(model);
                    }
                }
            }
        }
        return mDataList;
    }

    /**
     * Returns false, never null, when properties is null, the key is absent or the value is not a
     * Boolean.
     */
    public Boolean getBooleanProperty(String key){
        if(getProperties()!=null){
            Object value = getProperties().getOrDefault(key, null);
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
        }
        return false;
    }

    /**
     * This raw lookup is shared by the list getters; it returns null both for a missing key and
     * when properties is null.
     */
    public Object getProperty(String key){
        if(getProperties()!=null){
            return getProperties().getOrDefault(key, null);
        }
        return null;
    }

    public String getDesc() {
        return desc;
    }

    public boolean isShow(){
        return show;
    }

    public String getDescHtml() {
        return desc_html;
    }

    /**
     * Caches only when filter_names is a list, keeping just its String entries; otherwise it
     * returns null and looks again on the next call. Example: ["a", 1, "b"] yields ["a", "b"].
     */
    public List<String> getFilterNames() {
        if (mFilterNames != null) {
            return mFilterNames;
        }
        Object value = getProperty("filter_names");
        if (value instanceof List<?>) {
            List<Object> filterNames = ((List<Object>) value);
            mFilterNames = ListUtils.newEmptyList();
            for (Object object : filterNames) {
                if (object instanceof String) {
                    mFilterNames.add(object.toString());
                }
            }
            return mFilterNames;
        }
        return null;
    }

    public String getKey() {
        return key;
    }

    /**
     * Follows the same build-once pattern as getDataList over the links property, but converts
     * every non-null element; the result, empty or not, stays cached.
     */
    public List<LinkData> getLinkDataList(){
        if (mLinkList != null) {
            return mLinkList;
        }
        mLinkList = ListUtils.newList();
        Object value = this.getProperty("links");
        if (value instanceof List) {
            List<Object> data = ((List<Object>) value);
            for (int j = 0; j < data.size(); j++) {
                Object o = data.get(j);
                if (o !=null) {
                    LinkedTreeMap<String, Object> map = (LinkedTreeMap<String, Object>) o;
                    String key = getLinkedMapStr(map, "key", "");
                    String text = getLinkedMapStr(map, "text", "");
                    String url = getLinkedMapStr(map, "url", null);
                    // Example: {"key":"k","text":"Open"} yields key "k", text "Open", a null url
                    // and show_arrow false.
                    boolean show_arrow = getLinkedMapBoolean(map,"show_arrow", false);

                    LinkData model = new LinkData();
                    model.setKey(key);
                    model.setShowArrow(show_arrow);
                    model.setUrl(url);
                    model.setText(text);
                    mLinkList.add(model);
                }
            }
        }
        return mLinkList;
    }

    /**
     * A stored List is returned as is, without checking its elements. When the key is missing, the
     * String[] default fails the cast to List. That failure, and any other non-list value, lands
     * in the catch and yields a new empty list, as does a null properties map.
     */
    public List<String> getOpenKeys(){
        try{
            if(getProperties()!=null){
                return (List<String>)getProperties().getOrDefault("open_keys", new String[]{});
            }
        }catch (Exception e){
        }
        return ListUtils.newList();
    }

    public String getParentKey() {
        return parentKey;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getValueText() {
        return valueText;
    }

    public PreferenceDataItem setControl(String control) {
        this.control = control;
        return this;
    }

    /**
     * Replaces the cache read by getDataList; passing null makes the next getDataList rebuild from
     * data_list.
     */
    public void setDataList(List<QuickAdapter.ListItemModel> mDataList) {
        this.mDataList = mDataList;
    }

    public PreferenceDataItem setDesc(String desc) {
        this.desc = desc;
        return this;
    }

    public PreferenceDataItem setDescHtml(String desc_html) {
        this.desc_html = desc_html;
        return this;
    }

    public PreferenceDataItem setKey(String key) {
        this.key = key;
        return this;
    }

    public PreferenceDataItem setParentKey(String parentKey) {
        this.parentKey = parentKey;
        return this;
    }

    public PreferenceDataItem setProperties(Map<String, Object> properties) {
        this.properties = properties;
        return this;
    }

    public PreferenceDataItem setShow(boolean show) {
        this.show = show;
        return this;
    }

    public PreferenceDataItem setText(String text) {
        this.text = text;
        return this;
    }

    public PreferenceDataItem setType(int type) {
        this.type = type;
        return this;
    }

    public PreferenceDataItem setValue(String value) {
        this.value = value;
        return this;
    }

    public PreferenceDataItem setValueText(String valueText) {
        this.valueText = valueText;
        return this;
    }

    /**
     * A stored null or non-Boolean show_no_open makes the unboxing or cast throw, which is caught
     * and read as false.
     */
    public boolean needShowNoOpen() {
        try {
            if (getProperties() != null) {
                return (Boolean) getProperties().getOrDefault("show_no_open", false);
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Applies the same rule as needShowNoOpen to show_no_permission.
     */
    public boolean needShowNoPermission() {
        try {
            if (getProperties() != null) {
                return (Boolean) getProperties().getOrDefault("show_no_permission", false);
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * One link that getLinkDataList builds from a map with key, text, url and show_arrow entries;
     * its setters chain by returning this.
     */
    @ReflectModel
    public static class LinkData {
        private String key;
        private String text;
        private boolean show_arrow;
        private String url;

        public LinkData() {
        }

        public String getKey() {
            return key;
        }

        public String getText() {
            return text;
        }

        public String getUrl() {
            return url;
        }

        public boolean isShowArrow() {
            return show_arrow;
        }

        public LinkData setKey(String key) {
            this.key = key;
            return this;
        }

        public LinkData setShowArrow(boolean show_arrow) {
            this.show_arrow = show_arrow;
            return this;
        }

        public LinkData setText(String text) {
            this.text = text;
            return this;
        }

        public LinkData setUrl(String url) {
            this.url = url;
            return this;
        }

    }
}
