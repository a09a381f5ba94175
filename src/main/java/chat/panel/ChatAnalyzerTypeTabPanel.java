/*
 * Shows an analysis tab with selectable style labels and, when a label is clicked, either replays
 * a stored analysis result or asks the listener to run a new one. bind stores the package and
 * target keys, draws the labels through showLabels, then loads the gathered conversation text for
 * those keys into messageContent. Label clicks come back from ChatToolsLabelAdapter through
 * onButtonClick, which reads saved history from ChatSuggestManager. It then hands the listener
 * either the decoded SuggestData or a PanelSendData carrying messageContent, both tagged
 * "analyzer". bind must run before any label click so that the keys and the conversation text are
 * set.
 */
package chat.panel;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;
import app.resources.StringRes;

import app.suggest.ChatMessageCollector;
import app.suggest.ChatSuggestManager;

import chat.adapter.ChatToolsLabelAdapter;
import chat.model.ButtonsData;
import chat.model.PanelSendData;
import chat.model.SuggestData;
import chat.model.VpPanelData;
import chat.ChatPanelListener;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.gson.Gson;
import com.velsatro.db.model.ChatGatherMessageInfo;
import com.velsatro.db.model.ChatSuggestHistory;

import app.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

public class ChatAnalyzerTypeTabPanel extends RelativeLayout implements ChatPanelListener {

    /**
     * Lookup keys set by bind; onButtonClick combines them with the clicked style to find saved
     * analysis history.
     */
    public String packageName;
    public String targetName;

    public TextView hintText,autoSelectText;

    public LinearLayout analyzerTipView;
    public LinearLayout autoSelectView;

    public RelativeLayout tipLayout, contentLayout;

    public RecyclerView labelList;
    public ChatToolsLabelAdapter labelAdapter;

    /**
     * Receives send, local-replay, auto-select and tip events; each click handler here skips the
     * call when it is null, except sendAnalyzerMessage, which relies on its caller having checked.
     */
    public ChatPanelListener listener;

    /**
     * Only read here: gatherStore supplies the collected conversation text, and suggestStore the
     * saved analysis results per style.
     */
    public ChatMessageCollector gatherStore;
    public ChatSuggestManager suggestStore;

    public ChatAnalyzerTypeTabPanel(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public ChatAnalyzerTypeTabPanel(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        initView(context);
    }

    public final void initView(Context context) {
        gatherStore = new ChatMessageCollector(context);
        suggestStore = new ChatSuggestManager(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(StringRes.lib_la_panel_analyzer, this);

        tipLayout = findViewById(ResourceIds.tip_layout);
        hintText = findViewById(ResourceIds.hint_text);
        autoSelectText = findViewById(ResourceIds.auto_select_text);
        contentLayout = findViewById(ResourceIds.content_layout);
        labelList = findViewById(ResourceIds.label_list);
        analyzerTipView = findViewById(ResourceIds.analyzer_tip);
        autoSelectView = findViewById(ResourceIds.auto_select);

        // Flexbox values 0, 1 and 0 mean row direction, wrapping and start alignment, so labels
        // flow left to right and break onto new lines as the width runs out.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
        layoutManager.setFlexDirection(0);
        layoutManager.setFlexWrap(1);
        layoutManager.setJustifyContent(0);
        labelList.setLayoutManager(layoutManager);

        // The handler is empty, but registering it makes the tip area clickable, so taps on it are
        // consumed by this layout.
        tipLayout.setOnClickListener(v -> onEmptyClick(v));

        String tips = "<span>请选择一部分对话记录，可提供<br /><b>关系状态分析、沟通建议、冲突处理建议</b>等</span>";
        // The hint is HTML so the line break and bold part render; compact mode separates block
        // elements with single line breaks.
        CharSequence charSequence = Html.fromHtml(tips, Html.FROM_HTML_MODE_COMPACT);
        hintText.setText(charSequence);

        contentLayout.setOnClickListener(v -> onContentClick(v));

        // The auto-select text and the auto-select view both end in onAutoSelectMessage, giving
        // two tap targets for the same action.
        autoSelectText.setOnClickListener(this::onAutoSelectTextClick);
        analyzerTipView.setOnClickListener(this::onAnalyzerTipClick);
        autoSelectView.setOnClickListener(this::onAutoSelectViewClick);
    }

    private void onAutoSelectTextClick(View view) {
        if(listener != null){
            listener.onAutoSelectMessage();
        }
    }

    private void onAnalyzerTipClick(View view) {
        if(listener != null){
            listener.onAnalyzerTipShow();
        }
    }

    private void onAutoSelectViewClick(View view) {
        if(listener != null){
            listener.onAutoSelectMessage();
        }
    }

    /**
     * A label counts as used in two cases: a SuggestData entry has an empty or "analyzer" tab
     * type, state 3 or 5, and a style listed in names; or the style is in
     * haveAnalyzerSelectedStyles. names may be null, in which case no SuggestData entry counts.
     */
    public final void showLabels(List<SuggestData> haveData, ArrayList<String> names, List<String> haveAnalyzerSelectedStyles, String tabName){
        // Collects the styles to mark as used; duplicates from the two sources are harmless
        // because only contains is checked below.
        List<String> selectedName = new ArrayList<>();
        if(haveData != null){
            List<String> haveName = new ArrayList<>();
            for(int i = 0; i < haveData.size(); i++){
                SuggestData suggestData = haveData.get(i);
                if(suggestData != null){
                    //要么为空，要么符合类型
                    if(TextUtils.isEmpty(suggestData.getTabType()) || suggestData.getTabType().equals("analyzer")){
                        if(suggestData.getState() == 3 || suggestData.getState() == 5){
                            haveName.add(haveData.get(i).getStyle());
                        }
                    }
                }
            }
            // A saved style only counts if this tab still offers it as a label.
            for (String name: haveName) {
                if(names != null && names.contains(name)){
                    selectedName.add(name);
                }
            }
        }
        if(haveAnalyzerSelectedStyles != null){
            selectedName.addAll(haveAnalyzerSelectedStyles);
        }

        // With labels, the content area replaces the tip, and a new adapter is built on each call.
        // Example: names [A, B, C], a saved analyzer entry for B in state 3, and selected styles
        // [C] give A unused and B and C used.
        if(names != null && names.size() > 0){
            tipLayout.setVisibility(GONE);
            contentLayout.setVisibility(VISIBLE);
            labelAdapter = new ChatToolsLabelAdapter();
            List<ButtonsData> data = new ArrayList<>();
            for(String name : names){
                ButtonsData bData = new ButtonsData();
                bData.setName(name);
                bData.setUsed(selectedName.contains(name));
                bData.setType(tabName);
                data.add(bData);
            }
            labelAdapter.setData(data);
            labelAdapter.setListener(this);
            labelList.setAdapter(labelAdapter);
        }else{
            // No labels, so the tip is shown; bind may change this visibility right afterwards.
            tipLayout.setVisibility(VISIBLE);
            contentLayout.setVisibility(GONE);
        }
    }

    /**
     * 绑定面板数据
     */
    public void bind(VpPanelData panelData, List<SuggestData> haveData, ChatPanelListener listener) {
        this.packageName = panelData.getPackageName();
        this.targetName = panelData.getTargetName();
        // showLabels below casts getButtons to ArrayList, so the panel data must hold an ArrayList
        // or null there.
        setButtonListener(listener);
        //展示标签
        showLabels(haveData, (ArrayList<String>) panelData.getButtons(), panelData.getHaveAnalyzerSelectedStyles(), panelData.getTabName());
        //获取历史消息
        ChatGatherMessageInfo bean = gatherStore.findMessageInfoByKeys(panelData.getPackageName(), panelData.getTargetName());
        if(bean != null && !TextUtils.isEmpty(bean.gather_content)){
            tipLayout.setVisibility(GONE);
            contentLayout.setVisibility(VISIBLE);
            messageContent = bean.gather_content;
        }else{
            tipLayout.setVisibility(VISIBLE);
            contentLayout.setVisibility(GONE);
        }
    }

    /**
     * Conversation text sent with each new analysis request; null until a bind finds gathered
     * text.
     */
    public String messageContent;//分析使用的语料

    @Override
    public void onButtonClick(String style, String type) {
        if(listener == null){
            return;
        }
        // Saved results are looked up per package, target and style, so each label keeps its own
        // history.
        ChatSuggestHistory historyBean = suggestStore.findAnalyzerHistory(packageName, targetName, style);
        if(historyBean != null){
            try{
                // Any failure while decoding or parsing the stored JSON falls back to a new
                // request instead of surfacing an error, and a parse that yields null does the
                // same.
                String infoString = JsonUtil.decode(historyBean.suggest_info_json, "");
                Gson gson = new Gson();
                SuggestData suggestData = gson.fromJson(infoString, SuggestData.class);
                if(suggestData != null){
                    listener.onSendLocalListener(suggestData, "analyzer");
                }else{
                    sendAnalyzerMessage(style, type);
                }
            }catch (Exception e){
                sendAnalyzerMessage(style, type);
            }
        }else{
            sendAnalyzerMessage(style, type);
        }
    }

    /**
     * Builds a new request with an empty edit text and the gathered conversation; listener must be
     * non-null, which onButtonClick checks before calling.
     */
    public final void sendAnalyzerMessage(String style, String type){
        PanelSendData data = new PanelSendData();
        data.setStyle(style);
        data.setType(type);
        data.setEditText("");
        data.setMessages(messageContent);
        listener.onSendListener(data, "analyzer");
    }

    public void setButtonListener(ChatPanelListener listener) {
        this.listener = listener;
    }

    /**
     * Both handlers are empty; registering them in initView is what makes the tip and content
     * layouts clickable.
     */
    public static void onEmptyClick(View v) {

    }

    public static void onContentClick(View v) {

    }
}
