/*
 * Tab panel for relationship analysis: it shows a wrapping grid of prompt buttons when chat
 * messages have been gathered for the current target, and an empty-state prompt otherwise. bind
 * must run first, because it stores the package and target name, the outer listener and the
 * gathered text that later clicks rely on. A button click from the adapter comes back through
 * onButtonClick, which replays a cached suggestion for that style if one parses. Otherwise it
 * sends a fresh request carrying the gathered messages.
 */
package com.velsatro.chat.panel;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.gson.Gson;
import com.velsatro.chat.ButtonClickListener;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;
import com.velsatro.chat.adapter.ChatToolsLabelAdapter;
import com.velsatro.chat.db.model.ChatGatherMessageInfo;
import com.velsatro.chat.db.model.ChatSuggestHistory;
import com.velsatro.chat.model.ButtonsData;
import com.velsatro.chat.model.PanelSendData;
import com.velsatro.chat.model.SuggestData;
import com.velsatro.chat.model.VpPanelData;

import app.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import service.ChatMessageService;
import service.ChatSuggestService;

public class ChatAnalyzerTypeTabPanel extends RelativeLayout implements ButtonClickListener {
    public RelativeLayout emptyLayout;
    public TextView hintText;
    public TextView analyzerButton;
    public RelativeLayout contentLayout;
    public RecyclerView buttonList;
    public LinearLayout tipLayout;
    public LinearLayout autoSelectLayout;

    /**
     * Outer receiver of send and selection events, set by bind or setButtonListener; every click
     * handler checks it for null, but sendAnalyzerMessage does not.
     */
    public ButtonClickListener listener;

    public ChatMessageService gatherDao;
    public ChatSuggestService historyDao;

    public String packageName;
    public String targetName;
    /**
     * Gathered chat text for the bound target, set by bind only when the store has non-empty
     * content; sendAnalyzerMessage sends it as the message body.
     */
    public String gatherContent;

    public ChatToolsLabelAdapter labelAdapter;

    public ChatAnalyzerTypeTabPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChatAnalyzerTypeTabPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public final void init(Context context) {
        gatherDao = new ChatMessageService(context);
        historyDao = new ChatSuggestService(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutRes2.analyzerTabPanel, this);

        emptyLayout = findViewById(ResourceIds.analyzerEmptyLayout);
        hintText = findViewById(ResourceIds.analyzerHintText);
        analyzerButton = findViewById(ResourceIds.analyzerButton);
        contentLayout = findViewById(ResourceIds.analyzerContentLayout);
        buttonList = findViewById(ResourceIds.analyzerButtonList);
        tipLayout = findViewById(ResourceIds.analyzerTipLayout);
        autoSelectLayout = findViewById(ResourceIds.analyzerAutoSelectLayout);

        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
        layoutManager.V(0);
        layoutManager.W(1);
        layoutManager.X(0);
        buttonList.setLayoutManager(layoutManager);

        emptyLayout.setOnClickListener(view -> onEmptyClick(view));
        // The br tag breaks the hint onto two lines and the b tag bolds the list of analysis
        // kinds.
        String hintString = "请选择一部分对话记录，可提供<br /><b>关系状态分析、沟通建议、冲突处理建议</b>等";
        Spanned hintHtmlText = Html.fromHtml("<span>" + hintString + "</span>", 63);
        hintText.setText(hintHtmlText);
        contentLayout.setOnClickListener(view -> onContentClick(view));
        analyzerButton.setOnClickListener(view -> onAnalyzerButtonClick(view));
        tipLayout.setOnClickListener(view -> onTipClick(view));
        autoSelectLayout.setOnClickListener(view -> onAutoSelectClick(view));
    }

    /**
     * Empty handlers, so clicks on the empty and content areas are consumed with no effect.
     */
    public static void onEmptyClick(View view) {
    }

    public static void onContentClick(View view) {
    }

    /**
     * The analyzer button and the auto-select area both ask the listener to auto-select messages;
     * only the tip area triggers onAnalyzerTipShow.
     */
    private void onAnalyzerButtonClick(View view) {
        if (listener != null) {
            listener.onAutoSelectMessage();
        }
    }

    private void onTipClick(View view) {
        if (listener != null) {
            listener.onAnalyzerTipShow();
        }
    }

    private void onAutoSelectClick(View view) {
        if (listener != null) {
            listener.onAutoSelectMessage();
        }
    }

    @Override
    public void onButtonClick(String style, String type) {
        if (listener != null) {
            ChatSuggestHistory suggest = historyDao.findSuggestHistory(packageName, targetName, style);
            if (suggest != null) {
                try {
                    String history = JsonUtil.decode(suggest.suggest_info_json, "");
                    SuggestData suggestData = new Gson().fromJson(history, SuggestData.class);
                    if (suggestData != null) {
                        listener.onSendLocalListener(suggestData, "analyzer");
                        return;
                    }
                } catch (Exception e) {
                    // 数据错误时，回退到重新发送请求
                }
            }
            sendAnalyzerMessage(style, type);
        }
    }

    /**
     * Builds the request with an empty edit text and the gathered messages, tagged "analyzer". The
     * caller must have set a listener already; gatherContent is null if no bind has found gathered
     * text.
     */
    public final void sendAnalyzerMessage(String style, String type) {
        PanelSendData data = new PanelSendData();
        data.setStyle(style);
        data.setType(type);
        data.setEditText("");
        data.setMessages(gatherContent);
        listener.onSendListener(data, "analyzer");
    }

    /**
     * Order matters: showButtons first sets the empty or content layout from the button list, then
     * the gathered-message check sets them again. So the final visibility depends only on whether
     * this target has gathered text.
     */
    public void bind(VpPanelData data, List<SuggestData> buttons, ButtonClickListener listener) {
        this.packageName = data.getPackageName();
        this.targetName = data.getTargetName();

        this.setButtonListener(listener);
        showButtons(buttons, (ArrayList<String>) data.getButtons(), data.getHaveAnalyzerSelectedStyles(), data.getTabName());

        // 已采集的聊天记录
        ChatGatherMessageInfo info = gatherDao.findGatherMessage(data.getPackageName(), data.getTargetName());
        if (info != null && !TextUtils.isEmpty(info.gather_content)) {
            // 有数据
            emptyLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
            gatherContent = info.gather_content;
        } else {
            // 没数据
            emptyLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * A button shows as used when its name is in the merged selection. Entries from datas count
     * when their tab type is empty or "analyzer", their state is 3 or 5, and their name is among
     * the buttons; haveSelectedStyles is added unfiltered. Example: datas A (state 3), B (state
     * 1), C (state 5, tab "buttons"); buttons [A, D]; haveSelectedStyles [D] gives [A, D], so A
     * and D show as used.
     */
    public final void showButtons(List<SuggestData> datas, ArrayList<String> buttons, List<String> haveSelectedStyles, String type) {
        ArrayList<String> finalSelectedStyles = new ArrayList<>();
        if (datas != null) {
            ArrayList<String> selectedStyles = new ArrayList<>();
            for (int i = 0; i < datas.size(); i++) {
                SuggestData data = datas.get(i);
                if (data != null && (TextUtils.isEmpty(data.getTabType()) || data.getTabType().equals("analyzer")) && (
                        data.getState() == 3 ||
                                data.getState() == 5)) {
                    selectedStyles.add(datas.get(i).getStyle());
                }
            }
            // 只保留当前按钮中存在的选中提示词
            for (String string : selectedStyles) {
                if (buttons != null && buttons.contains(string)) {
                    finalSelectedStyles.add(string);
                }
            }
        }
        if (haveSelectedStyles != null) {
            finalSelectedStyles.addAll(haveSelectedStyles);
        }

        // A null or empty button list shows the empty layout and keeps the previous adapter.
        // Otherwise each call installs a new adapter that reports clicks back to this panel.
        if (buttons != null && buttons.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);

            labelAdapter = new ChatToolsLabelAdapter();
            List<ButtonsData> datas2 = new ArrayList<>();
            for (String button : buttons) {
                ButtonsData button1 = new ButtonsData();
                button1.setName(button);
                button1.setUsed(finalSelectedStyles.contains(button));
                button1.setType(type);
                datas2.add(button1);
            }
            labelAdapter.setData(datas2); // 更新Data数据
            labelAdapter.setButtonClickListener(this);
            buttonList.setAdapter(labelAdapter);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        }
    }

    public void setButtonListener(ButtonClickListener listener) {
        this.listener = listener;
    }
}
