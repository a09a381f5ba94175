/*
 * Tab panel that lists prompt buttons in a wrapping grid and forwards each click to the outer
 * listener as a "buttons" request with an empty edit text. bind stores the listener, then
 * updateButtons decides which buttons show as used. The selection comes from the target's own
 * suggestion data when a list is given, otherwise from stored configs, and as a last resort from
 * the styles whose type matches the tab name. Each update builds a new adapter that calls back
 * into this panel.
 */
package com.velsatro.chat.panel;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.velsatro.chat.ButtonClickListener;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;
import com.velsatro.chat.adapter.ChatToolsLabelAdapter;
import com.velsatro.chat.db.model.ChatSuggestConfig;
import com.velsatro.chat.model.ButtonsData;
import com.velsatro.chat.model.PanelSendData;
import com.velsatro.chat.model.StyleAndTypeData;
import com.velsatro.chat.model.SuggestData;
import com.velsatro.chat.model.VpPanelData;

import java.util.ArrayList;
import java.util.List;

import service.ChatSuggestService;

public class ChatButtonsTypeTabPanel extends ConstraintLayout implements ButtonClickListener {
    public RecyclerView buttonList;
    public ButtonClickListener listener;

    public ChatToolsLabelAdapter labelAdapter;

    public ChatSuggestService configDao;

    public ChatButtonsTypeTabPanel(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ChatButtonsTypeTabPanel(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void init(Context context) {
        configDao = new ChatSuggestService(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutRes2.buttonsTabPanel, this);

        buttonList = findViewById(ResourceIds.buttonsList);
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
        layoutManager.V(0);
        layoutManager.W(1);
        layoutManager.X(0);
        buttonList.setLayoutManager(layoutManager);
    }

    @Override
    public void onButtonClick(String style, String type) {
        if (listener != null) {
            PanelSendData data = new PanelSendData();
            data.setStyle(style);
            data.setType(type);
            data.setEditText("");       // 不发送带入的文本框数据
            listener.onSendListener(data, "buttons");
        }
    }

    public void bind(VpPanelData data, List<SuggestData> buttons, ButtonClickListener listener) {
        this.setButtonListener(listener);
        updateButtons(buttons, (ArrayList<String>) data.getButtons(), (ArrayList<StyleAndTypeData>) data.getStyles(),
                data.getHaveSelectedStyles(), data.getTabName());
    }

    /**
     * A non-null datas list, even an empty one, supplies the selection alone: entries whose tab
     * type is empty or "buttons" and whose state is 3 or 5, kept only when their name is a button.
     * With datas null, each stored config whose item name is a button and whose group is empty or
     * equals tabName is chosen. tabName.equals runs for any config naming a button, so tabName
     * must be non-null there.
     */
    public final void updateButtons(List<SuggestData> datas, ArrayList<String> buttons, ArrayList<StyleAndTypeData> typeAndStyles,
                               List<String> haveSelectedStyles, String tabName) {
        // A null style list becomes empty so the fallback loop below can run without a null check.
        if (typeAndStyles == null) {
            typeAndStyles = new ArrayList<>();
        }

        ArrayList<String> finalSelectedStyles = new ArrayList<>();
        if (datas != null) {
            // 计算某个聊天对象需要显示用户选中的提示词
            // 本聊天对象暂存生成数据中有执行分析的提示词
            ArrayList<String> selectedStyles = new ArrayList<>();
            for(int i = 0; i < datas.size(); i++){
                SuggestData data = datas.get(i);
                if (data != null && (TextUtils.isEmpty(data.getTabType()) || data.getTabType().equals("buttons")) && (
                        data.getState() == 3 ||
                                data.getState() == 5)) {
                    selectedStyles.add(datas.get(i).getStyle());
                }
            }
            // 只保留当前按钮中存在的选中提示词
            for(String string : selectedStyles){
                if(buttons != null && buttons.contains(string)){
                    finalSelectedStyles.add(string);
                }
            }
        } else {
            // 用户没有聊天对象的选中状态, 从数据库里面获取通用的选中状态
            List<ChatSuggestConfig> list = configDao.getSuggestConfigs();
            if (list != null) {
                for (ChatSuggestConfig config : list) {
                    if (buttons != null && buttons.contains(config.config_item_name) && (
                            tabName.equals(config.config_item_group_name) || TextUtils.isEmpty(config.config_item_group_name)
                    )) {
                        finalSelectedStyles.add(config.config_item_name);
                    }
                }
            } else {
                // 兜底数据
                List<ChatSuggestConfig> defaultList = configDao.getSuggestConfigsByGroup("group_default");
                if (defaultList == null || defaultList.size() == 0) {
                    for (int i = 0; i < typeAndStyles.size(); i++) {
                        if (tabName.equals(typeAndStyles.get(i).getType())) {
                            finalSelectedStyles.add(typeAndStyles.get(i).getStyle());
                        }
                    }
                }
            }
        }

        // Caller-supplied selections are appended unfiltered; names that are not buttons never
        // match in the loop below.
        if (haveSelectedStyles != null) {
            finalSelectedStyles.addAll(haveSelectedStyles);
        }

        // A null button list keeps the current adapter; an empty one installs an adapter with no
        // items.
        if (buttons != null) {
            labelAdapter = new ChatToolsLabelAdapter();
            List<ButtonsData> datas2 = new ArrayList<>();
            for (String button : buttons) {
                ButtonsData button1 = new ButtonsData();
                button1.setName(button);
                button1.setUsed(finalSelectedStyles.contains(button));
                button1.setType(tabName);
                datas2.add(button1);
            }
            labelAdapter.setData(datas2); // 更新Data数据
            labelAdapter.setButtonClickListener(this);
            buttonList.setAdapter(labelAdapter);
        }
    }

    public void setButtonListener(ButtonClickListener listener) {
        this.listener = listener;
    }
}
