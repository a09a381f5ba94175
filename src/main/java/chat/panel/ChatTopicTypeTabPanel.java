/*
 * Shows the chat topics stored for one package and target as wrapping label chips, plus buttons
 * that forward gather, completion and suggestion requests to a listener. bindPanel reads the
 * stored topic info through ChatTopicManager, caches its gather fields, writes the topic list into
 * the panel data and then calls bindLabels. bindLabels marks a label as used when a qualifying
 * suggestion or a preselected style names it, or shows the empty layout when there are no labels.
 * Label taps come back through onButtonClick, which packs the cached fields into a PanelSendData
 * for the listener.
 */
package chat.panel;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayoutManager;
import chat.ChatPanelListener;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;
import chat.adapter.ChatToolsLabelAdapter;
import com.velsatro.db.model.ChatTopicInfo;
import chat.model.ButtonsData;
import chat.model.PanelSendData;
import chat.model.SuggestData;
import chat.model.VpPanelData;

import java.util.ArrayList;
import java.util.List;

import app.suggest.ChatTopicManager;

public class ChatTopicTypeTabPanel extends RelativeLayout implements ChatPanelListener {
    public ChatPanelListener buttonListener;
    public RelativeLayout emptyLayout;
    public TextView autoCompletionButton;
    public TextView autoGatherButton;
    public RelativeLayout labelsLayout;
    public RecyclerView labelsRecyclerView;
    public LinearLayout suggestButton;
    public LinearLayout gatherModeButton;

    public ChatTopicManager topicRepository;
    public ChatToolsLabelAdapter labelAdapter;
    /**
     * These four fields are set by bindPanel from the stored topic info, with missing text turned
     * into empty strings. They keep their earlier values, or null before any hit, when no info is
     * found.
     */
    public String gatherMode;
    public String gatherContent;
    public String topicSuggest;
    public String refiningContent;
    /**
     * Only updated in the empty-label branch of bindLabels; onGatherModeClick reads it when
     * gatherMode is empty.
     */
    public boolean autoGatherEnabled;

    public ChatTopicTypeTabPanel(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ChatTopicTypeTabPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public final void initViews(Context context) {
        topicRepository = new ChatTopicManager(getContext());
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutRes2.chat_topic_panel, this);
        emptyLayout = findViewById(ResourceIds.empty_layout);
        autoCompletionButton = findViewById(ResourceIds.auto_completion_button);
        autoGatherButton = findViewById(ResourceIds.auto_gather_button);
        labelsLayout = findViewById(ResourceIds.labels_layout);
        labelsRecyclerView = findViewById(ResourceIds.recycler_view);
        suggestButton = findViewById(ResourceIds.suggest_button);
        gatherModeButton = findViewById(ResourceIds.gather_mode_button);

        // Flexbox row direction, wrapping enabled and items packed at the start, so labels flow
        // along a row and wrap onto new lines.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getContext());
        layoutManager.setFlexDirection(0);
        layoutManager.setFlexWrap(1);
        layoutManager.setJustifyContent(0);
        labelsRecyclerView.setLayoutManager(layoutManager);

        emptyLayout.setOnClickListener(v -> onEmptyLayoutClick(v));
        labelsLayout.setOnClickListener(v -> onLabelsLayoutClick(v));
        autoCompletionButton.setOnClickListener(v -> onAutoCompletionClick(v));
        autoGatherButton.setOnClickListener(v -> onAutoGatherClick(v));
        suggestButton.setOnClickListener(v -> onSuggestClick(v));
        gatherModeButton.setOnClickListener(v -> onGatherModeClick(v));
    }

    public void setButtonListener(ChatPanelListener listener) {
        this.buttonListener = listener;
    }

    /**
     * Expects non-null panelData. The listener is stored first, so any click after binding reaches
     * it. When no topic info exists, the labels become an empty list and the empty layout is
     * shown.
     */
    public void bindPanel(VpPanelData panelData, List<SuggestData> suggests, ChatPanelListener listener) {
        setButtonListener(listener);
        ChatTopicInfo topicInfo = topicRepository.queryTopicInfo(panelData.getPackageName(), panelData.getTargetName());
        if (topicInfo != null) {
            gatherMode = topicInfo.gather_mode;
            gatherContent = TextUtils.isEmpty(topicInfo.gather_content) ? "" : topicInfo.gather_content;
            topicSuggest = TextUtils.isEmpty(topicInfo.chat_topic_suggest) ? "" : topicInfo.chat_topic_suggest;
            refiningContent = TextUtils.isEmpty(topicInfo.gather_refining_content) ? "" : topicInfo.gather_refining_content;
            panelData.setButtons(topicRepository.splitCommaList(topicInfo.chat_topics));
        } else {
            panelData.setButtons(new ArrayList<>());
        }
        // The cast relies on getButtons returning the ArrayList that was just set above.
        bindLabels(suggests, (ArrayList<String>) panelData.getButtons(), panelData.getHaveTopicSelectedStyles(), panelData.getTabName(), panelData.isAutoGatherEnable());
    }

    public final void bindLabels(List<SuggestData> suggests, ArrayList<String> labels, List<String> haveTopicSelectedStyles, String tabName, boolean autoGatherEnable) {
        // allSelected gathers every label to show as used: suggestion styles that are also labels,
        // plus all haveTopicSelectedStyles as given.
        ArrayList<String> allSelected = new ArrayList<>();
        if (suggests != null) {
            ArrayList<String> styles = new ArrayList<>();
            for (int index = 0; index < suggests.size(); index++) {
                SuggestData data = suggests.get(index);
                if (data == null) {
                    continue;
                }
                // A suggestion counts when its tab type is empty or topic and its state is 3 or 5.
                // For example, tab type topic with state 3 passes, while state 4 or tab type input
                // is skipped.
                if (!TextUtils.isEmpty(data.getTabType()) && !data.getTabType().equals("topic")) {
                    continue;
                }
                if (data.getState() != 3
                        && data.getState() != 5) {
                    continue;
                }
                styles.add(suggests.get(index).getStyle());
            }

            // Only suggestion styles that appear among the labels are kept. This reads labels
            // without a null check, so labels must be non-null whenever suggests is.
            ArrayList<String> filtered = new ArrayList<>();
            for (String style : styles) {
                if (labels.contains(style)) {
                    filtered.add(style);
                }
            }
            allSelected.addAll(filtered);
        }

        if (haveTopicSelectedStyles != null) {
            allSelected.addAll(haveTopicSelectedStyles);
        }

        if (labels != null && labels.size() > 0) {
            emptyLayout.setVisibility(GONE);
            labelsLayout.setVisibility(VISIBLE);
            // A new adapter is built on each bind. Each label is typed with tabName, and the panel
            // itself receives its taps.
            labelAdapter = new ChatToolsLabelAdapter();
            List<ButtonsData> buttonsDataList = new ArrayList<>();
            for (String label : labels) {
                ButtonsData buttonsData = new ButtonsData();
                buttonsData.setName(label);
                buttonsData.setUsed(allSelected.contains(label));
                buttonsData.setType(tabName);
                buttonsDataList.add(buttonsData);
            }
            labelAdapter.setData(buttonsDataList);
            labelAdapter.setListener(this);
            labelsRecyclerView.setAdapter(labelAdapter);
        } else {
            emptyLayout.setVisibility(VISIBLE);
            labelsLayout.setVisibility(GONE);
            // The auto-gather button is visible only when there are no labels and auto gather is
            // enabled.
            autoGatherEnabled = autoGatherEnable;
            if (autoGatherEnabled) {
                autoGatherButton.setVisibility(VISIBLE);
            } else {
                autoGatherButton.setVisibility(GONE);
            }
        }
    }

    @Override
    public void onButtonClick(String buttonStyle, String tabName) {
        if (buttonListener != null) {
            PanelSendData panelSendData = new PanelSendData();
            panelSendData.setStyle(buttonStyle);
            panelSendData.setType(tabName);
            panelSendData.setEditText("");
            panelSendData.setUserInfo(refiningContent);
            panelSendData.setGatherContent(gatherContent);
            buttonListener.onSendListener(panelSendData, "topic");
        }
    }

    public static void onEmptyLayoutClick(View view) {
        // intentionally empty; swallows clicks on the empty layout
    }

    public static void onLabelsLayoutClick(View view) {
        // intentionally empty; swallows clicks on the labels layout
    }

    /**
     * This button always asks for completion with an empty string, while the gather-mode button
     * passes gatherContent.
     */
    private void onAutoCompletionClick(View view) {
        if (buttonListener != null) {
            buttonListener.onAutoCompletion("");
        }
    }

    private void onAutoGatherClick(View view) {
        if (buttonListener != null) {
            buttonListener.onAutoGather();
        }
    }

    /**
     * Passes the cached suggestion text, which is null if no topic info was ever found.
     */
    private void onSuggestClick(View view) {
        if (buttonListener != null) {
            buttonListener.onTopicSuggestShow(topicSuggest);
        }
    }

    /**
     * Each branch does nothing without a listener. A non-empty gatherMode other than
     * gather_mode_auto always leads to completion with gatherContent; for example,
     * gather_mode_manual gives completion.
     */
    private void onGatherModeClick(View view) {
        if (TextUtils.isEmpty(gatherMode)) { // no gather mode set, decided by autoGatherEnabled
            if (autoGatherEnabled) {
                if (buttonListener != null) {
                    buttonListener.onAutoGather();
                }
            } else {
                if (buttonListener != null) {
                    buttonListener.onAutoCompletion(gatherContent);
                }
            }
        } else {
            if (gatherMode.equals("gather_mode_auto")) {
                if (buttonListener != null) {
                    buttonListener.onAutoGather();
                }
            } else {
                if (buttonListener != null) {
                    buttonListener.onAutoCompletion(gatherContent);
                }
            }
        }
    }
}
