/*
 * Shows a tab of style buttons as flex-wrapped labels and marks which ones count as already used.
 * bind sets the listener and passes the panel data to showLabels. showLabels takes used styles
 * from saved SuggestData entries when those are given, or otherwise from local configs in
 * ChatSuggestManager or from the panel's style list, then adds the panel's selected styles. A
 * label click returns through ChatToolsLabelAdapter to onButtonClick, which forwards the style and
 * type to the listener tagged "buttons".
 */
package chat.panel;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;
import app.resources.StringRes;

import chat.adapter.ChatToolsLabelAdapter;
import chat.model.ButtonsData;
import chat.model.PanelSendData;
import chat.model.StyleAndTypeData;
import chat.model.SuggestData;
import chat.model.VpPanelData;
import chat.ChatPanelListener;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.velsatro.db.model.ChatSuggestConfig;

import app.suggest.ChatSuggestManager;

import java.util.ArrayList;
import java.util.List;

public class ChatButtonsTypeTabPanel extends ConstraintLayout implements ChatPanelListener {

    public RecyclerView labelList;
    public ChatToolsLabelAdapter labelAdapter;

    public ChatPanelListener listener;

    public ChatSuggestManager suggestStore;//获取采集配置

    public ChatButtonsTypeTabPanel(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ChatButtonsTypeTabPanel(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public final void initView(Context context) {
        suggestStore = new ChatSuggestManager(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(StringRes.lib_la_panel_buttons, this);

        labelList = findViewById(ResourceIds.buttons_list);

        //设置按钮
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
        layoutManager.setFlexDirection(0);
        layoutManager.setFlexWrap(1);
        layoutManager.setJustifyContent(0);
        labelList.setLayoutManager(layoutManager);
    }

    public final void showLabels(List<SuggestData> haveData, ArrayList<String> names, ArrayList<StyleAndTypeData> styles, List<String> haveAllSelectedStyles, String tabName){
        // A null style list is treated as empty so the last fallback can iterate without a null
        // check.
        if (styles == null) {
            styles = new ArrayList<>();
        }
        List<String> selectedStyles = new ArrayList<>();
        // Saved entries take priority: when haveData is non-null, even if empty, the config
        // fallbacks below are skipped.
        if(haveData != null){
            List<String> haveName = new ArrayList<>();
            for(int i = 0; i < haveData.size(); i++){
                SuggestData suggestData = haveData.get(i);
                if(suggestData != null){
                    //要么为空，要么符合类型
                    if(TextUtils.isEmpty(suggestData.getTabType()) || suggestData.getTabType().equals("buttons")){
                        if(suggestData.getState() == 3 || suggestData.getState() == 5){
                            haveName.add(haveData.get(i).getStyle());
                        }
                    }
                }
            }
            // As in the analyzer tab, a saved style only counts if it is also one of this tab's
            // labels.
            for (String name: haveName) {
                if(names != null && names.contains(name)){
                    selectedStyles.add(name);
                }
            }
        }else{
            //从本地选中数据来
            List<ChatSuggestConfig> localConfigs = suggestStore.getDefaultConfigList();
            if(localConfigs != null){
                for (ChatSuggestConfig config: localConfigs) {
                    // A config matches when its name is a label and its group is this tab or
                    // empty. tabName must be non-null here.
                    if(names != null && names.contains(config.config_item_name) && (tabName.equals(config.config_item_group_name) || TextUtils.isEmpty(config.config_item_group_name))){
                        selectedStyles.add(config.config_item_name);
                    }
                }
            }else{
                // Reached only when there is no default list at all. If the group_default configs
                // are also null or empty, styles whose type equals tabName are used; otherwise
                // nothing is added here. Example: tabName T with styles (s1, T) and (s2, U)
                // selects only s1. tabName must be non-null.
                List<ChatSuggestConfig> configs = suggestStore.getConfigList("group_default");
                if(configs == null || configs.size() == 0){
                    for(int i = 0; i < styles.size(); i++){
                        if(tabName.equals(styles.get(i).getType())){
                            selectedStyles.add(styles.get(i).getStyle());
                        }
                    }
                }
            }
        }
        // Added whichever source was used, and not filtered against names.
        if(haveAllSelectedStyles != null){
            selectedStyles.addAll(haveAllSelectedStyles);
        }

        // A null label list leaves the previous adapter in place; otherwise a new adapter replaces
        // it, with each label's used flag taken from selectedStyles. Unlike the analyzer tab, no
        // tip view is toggled.
        if(names != null){
            labelAdapter = new ChatToolsLabelAdapter();
            List<ButtonsData> data = new ArrayList<>();
            for(String name : names){
                ButtonsData bData = new ButtonsData();
                bData.setName(name);
                bData.setUsed(selectedStyles.contains(name));
                bData.setType(tabName);
                data.add(bData);
            }
            labelAdapter.setData(data);
            labelAdapter.setListener(this);
            labelList.setAdapter(labelAdapter);
        }
    }

    /**
     * 绑定面板数据
     */
    public void bind(VpPanelData panelData, List<SuggestData> haveData, ChatPanelListener listener) {
        setButtonListener(listener);
        // The casts require getButtons and getStyles to return ArrayList instances or null.
        showLabels(haveData, (ArrayList<String>) panelData.getButtons(), (ArrayList<StyleAndTypeData>) panelData.getStyles(), panelData.getHaveSelectedStyles(), panelData.getTabName());
    }

    @Override
    public void onButtonClick(String style, String type) {
        if(listener == null){
            return;
        }
        // No conversation text or typed input is sent: only the style and type, with an empty edit
        // text, go to the listener.
        PanelSendData data = new PanelSendData();
        data.setStyle(style);
        data.setType(type);
        data.setEditText("");
        listener.onSendListener(data, "buttons");
    }

    public void setButtonListener(ChatPanelListener listener) {
        this.listener = listener;
    }
}
