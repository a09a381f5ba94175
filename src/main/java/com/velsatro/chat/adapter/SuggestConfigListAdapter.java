/*
 * Shows settings grouped by name: each row carries a group title and a nested flexbox list of that
 * group's buttons, run by a SuggestSettingAdapter. Changes from the nested adapter come back with
 * the group name added and go to ConfigListener.onConfigChanged, and a reached selection limit is
 * passed on as onAllCleared. The nested adapter keeps its default multiSelect of false, so the cap
 * on selected settings applies in every group.
 */
package com.velsatro.chat.adapter;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.velsatro.base.QuickAdapter;
import com.velsatro.base.widget.GridLayoutItemRBDecoration;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;
import com.velsatro.chat.model.SuggestConfigListData;

import app.util.DeviceUtils;

/**
 * 配置分组列表，每组内含可选的配置按钮
 */
public class SuggestConfigListAdapter extends QuickAdapter<SuggestConfigListData> {

    public ConfigListener listener;

    public void setListener(ConfigListener listener) {
        this.listener = listener;
    }

    public interface ConfigListener {
        void onConfigChanged(String settingGroupName, String settingName, boolean on);
        /**
         * Optional callback, empty by default, fired when the nested adapter reports its selection
         * limit.
         */
        default void onAllCleared(){}
    }

    @Override
    public int getLayoutId(int position) {
        return LayoutRes2.configListLayout;
    }

    @Override
    public void convert(VH holder, SuggestConfigListData item, int position) {
        TextView configGroupName = holder.getView(ResourceIds.configGroupName);
        RecyclerView itemList = holder.getView(ResourceIds.configRecycler);
        configGroupName.setText(item.getConfigGroupName());

        // A new layout manager and adapter are made on every bind; the decoration is added only
        // once, since each call to addItemDecoration adds one more decoration to the list.
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(itemList.getContext());
        flexboxLayoutManager.V(0);
        flexboxLayoutManager.W(1);
        flexboxLayoutManager.X(0);
        itemList.setLayoutManager(flexboxLayoutManager);
        if (itemList.getItemDecorationCount() == 0) {
            // The decoration takes two 8dp values, converted to pixels for the list's context.
            itemList.addItemDecoration(new GridLayoutItemRBDecoration(DeviceUtils.dp2px(itemList.getContext(), 8.0F), DeviceUtils.dp2px(itemList.getContext(), 8.0F)));
        }

        SuggestSettingAdapter suggestSettingAdapter = new SuggestSettingAdapter();
        suggestSettingAdapter.setListener(new SuggestSettingAdapter.SettingClickListener() {
            @Override
            public void onSettingChanged(String settingName, boolean on) {
                // The listener field is read when a setting changes, not when the row is bound, so
                // a later setListener still reaches these callbacks.
                if(listener != null) {
                    listener.onConfigChanged(item.getConfigGroupName(), settingName, on);
                }
            }

            @Override
            public void onLimitReached() {
                if (listener != null) {
                    listener.onAllCleared();
                }
            }
        });
        suggestSettingAdapter.setData(item.getConfigButtons());
        itemList.setAdapter(suggestSettingAdapter);

    }
}
