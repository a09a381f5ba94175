/*
 * Renders analyzed service results in five row shapes, chosen by each item's type: a plain result,
 * a collected directive, a section title, a chat robot and a tools result whose highlighted value
 * can be copied. convert dispatches on the view type and fills the row's view binding from the
 * wrapped AnalyzedService. Row clicks go to itemClickListener, and chat action buttons go to
 * actionListener with an action string. Skills whose display info loads asynchronously trigger a
 * rebind on the main thread when it arrives. Chat rows guard that rebind with a view-to-service
 * map, so a reused row is not overwritten by an older skill.
 */
package pcg.talkbackplus.directive;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.BaseBundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.resources.DrawableRes2;
import app.resources.LayoutRes2;
import app.resources.ResourceIds;

import app.service.RobotRepository;
import app.skill.AtomicService;
import app.skill.DisplayInfo;
import app.skill.SkillDescriptor;

import com.google.android.accessibility.talkback.databinding.RecycleItemDirectiveChatBinding;
import com.google.android.accessibility.talkback.databinding.RecycleItemDirectiveCollectResultBinding;
import com.google.android.accessibility.talkback.databinding.RecycleItemDirectiveResultBinding;
import com.google.android.accessibility.talkback.databinding.RecycleItemDirectiveToolsBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.db.model.Directive;
import com.velsatro.model.FlowItem;
import com.velsatro.widget.ToastUtils;

import market.MarketShortcutListAdapter;

import pcg.talkbackplus.TalkbackplusApplication;
import pcg.talkbackplus.skill.ChatRobotSkill;
import pcg.talkbackplus.skill.DirectiveSkill;
import pcg.talkbackplus.skill.MarketProcessSkill;
import pcg.talkbackplus.skill.MenuShortcutSkill;
import pcg.talkbackplus.skill.tools.ToolsSkill;

import scanner.ui.IconBinder;

import app.accessibility.StringUtils;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * {@link QuickAdapter} that renders analyzed directive results. Depending on
 * the view type an item is shown as a plain result, a collected directive,
 * a chat robot, a section title or a tools result.
 */
public class DirectiveResultAdapter extends QuickAdapter<QuickAdapter.ListItemModel> {
    /**
     * Receives clicks on every row type except the chat action button, together with the
     * AnalyzedService and the bind-time position.
     */
    public ItemAction<AnalyzedService> itemClickListener;
    /**
     * Receives presses of the chat row's action button, with "robot_send" or "robot_chat" as the
     * action.
     */
    public DirectiveResultAdapter.ActionListener2 actionListener;
    /**
     * May be set from outside. If it is still null when a chat row binds, it is created from that
     * row's context and then reused for later rows.
     */
    public RobotRepository robotRepo;
    /**
     * Records which service each chat row view last bound, so a late async callback can tell
     * whether the row still shows its skill. Weak keys let discarded views be garbage collected.
     */
    private final Map<View, AtomicService> boundChatServices = new WeakHashMap<>();

    @Override
    public int getLayoutId(int viewType) {
        // Types 2 to 5 pick their own layouts; any other type falls back to the plain result
        // layout.
        if (viewType == 2) {
            return LayoutRes2.recycle_item_directive_collect_result;
        } else if (viewType == 3) {
            return LayoutRes2.recycle_item_directive_section_title;
        } else if (viewType == 4) {
            return LayoutRes2.recycle_item_directive_chat;
        } else if (viewType == 5) {
            return LayoutRes2.recycle_item_directive_tools;
        }
        return LayoutRes2.recycle_item_directive_result;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the item's own type value, so each ListItemModel picks both its layout
        // and its branch in convert.
        return getItemData(position).getType();
    }

    private void onItemClick(AnalyzedService item, int position, View view) {
        if (this.itemClickListener != null) {
            this.itemClickListener.onItemAction(item, position);
        }
    }

    private void onDeleteClick(AnalyzedService item, int position, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemAction(item, position);
        }
    }

    private void onSendClick(AnalyzedService item, int position, View view) {
        if (actionListener != null) {
            actionListener.onAction(item, position, "robot_send");
        }
    }

    private void onChatClick(AnalyzedService item, int position, View view) {
        if (actionListener != null) {
            actionListener.onAction(item, position, "robot_chat");
        }
    }

    private void refreshItem(int position) {
        notifyItemChanged(position);
    }

    /**
     * The loaded display info is not used here. The row at that position is simply rebound on the
     * main thread, which runs convert again so it reads the skill's current values.
     */
    private void refreshItemAsync(int position, DisplayInfo skill) {
        TalkbackplusApplication.getInstance().postToMain(() -> refreshItem(position));
    }

    @Override
    public void convert(VH holder, ListItemModel item, int position) {
        // Each non-default type returns after its own binder, so the code below runs only for
        // plain result rows.
        if (getItemViewType(position) == 2) {
            bindCollectItem(holder, item, position);
            return;
        } else if (getItemViewType(position) == 4) {
            bindChatItem(holder, item, position);
            return;
        } else if (getItemViewType(position) == 3) {
            TextView textView = holder.itemView.findViewById(ResourceIds.section_title);
            textView.setText(item.getText());
            textView.setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);
            return;
        } else if (getItemViewType(position) == 5) {
            bindToolsItem(holder, item, position);
            return;
        }

        RecycleItemDirectiveResultBinding vb = RecycleItemDirectiveResultBinding.bind(holder.itemView);

        AnalyzedService data = (AnalyzedService) item.getData();
        // Only SkillDescriptor services supply the title, category tag, app icons and step count.
        // Any other service gets a blank title and tag.
        AtomicService service = data.getService();
        SkillDescriptor skill =
                service instanceof SkillDescriptor ? (SkillDescriptor) service : null;

        //清理复用视图的残留内容
        vb.appIconContainer.removeAllViews();
        vb.subtitle.setText("");

        if (skill != null) {
            vb.title.setText(skill.getDirectiveResultDisplayText());
            vb.categoryTag.setText(skill.getCategoryTag());
            addAppShortcuts(vb.appIconContainer, skill);
            // The subtitle shows the step count followed by a unit word only when the count is
            // above zero. Otherwise it stays empty from the reset above.
            if(skill.getStepCount()>0) {
                vb.subtitle.setText(skill.getStepCount() + "个步骤");
            }
        } else {
            vb.title.setText("");
            vb.categoryTag.setText("");
        }
        // A non-empty search quote from a MenuShortcutSkill replaces any step-count subtitle,
        // because it is written afterwards.
        if(service instanceof MenuShortcutSkill){
            MenuShortcutSkill menuShortcutSkill = (MenuShortcutSkill)service;
            if(!StringUtils.isEmpty(menuShortcutSkill.getSearchQuoted())){
                vb.subtitle.setText(menuShortcutSkill.getSearchQuoted());
            }
        }

        vb.rightIcon.setVisibility(item.isShowRightIcon() ? View.VISIBLE : View.GONE);
        IconBinder.bindIcon(vb.skillIcon, skill);
        vb.getRoot().setOnClickListener(v -> onItemClick(data, position, v));

        // Hidden by default because rows are reused. Only a MarketProcessSkill with a tag type
        // above zero shows it, and any exception while reading the tag leaves it hidden.
        vb.tagLabel.setVisibility(View.GONE);
        if(service instanceof MarketProcessSkill) {
            try{
                int tagType = ((MarketProcessSkill) service).getMarketProcess().tag_type;
                if (tagType > 0) {
                    vb.tagLabel.setVisibility(View.VISIBLE);
                    vb.tagLabel.setText(FlowItem.StatusTexts.describeTagType(tagType));
                }
            }catch (Exception e){

            }
        }

        DisplayInfo displayInfoSkill = service instanceof DisplayInfo ? (DisplayInfo) service : null;
        if (displayInfoSkill == null) {return;}
        // Services that need no async display info are finished here. The others refresh the row
        // once their future completes.
        if (!displayInfoSkill.needGetDisplayInfoAsync()) {return;}

        // The position is captured at bind time, so the refresh targets that index even if the
        // list has changed by the time the future completes.
        displayInfoSkill.getDisplayInfoAsync().thenAccept(displayInfo -> {
            refreshItemAsync(position, displayInfo);
        });
    }

    /**
     * Shared by the first bind and by the async rebind in bindChatItem.
     */
    public static void bindChatSkill(RecycleItemDirectiveChatBinding vb, ChatRobotSkill skill) {
        vb.title.setText(skill.getDirectiveResultDisplayText());
        vb.description.setText(skill.getDescription());
        IconBinder.bindIcon(vb.icon, skill);
    }

    /**
     * The info argument is ignored; the method only posts action to the main thread through the
     * application instance.
     */
    public static void runOnMain(Runnable action, DisplayInfo info) {
        TalkbackplusApplication.getInstance().postToMain(action);
    }

    public void bindChatItem(VH holder, ListItemModel item, int position) {
        RecycleItemDirectiveChatBinding vb = RecycleItemDirectiveChatBinding.bind(holder.itemView);

        AnalyzedService data = (AnalyzedService) item.getData();
        AtomicService service = data.getService();
        // Must be recorded before the binding action runs, because that action compares the row's
        // current entry with its own skill.
        boundChatServices.put(holder.itemView, service);

        vb.rightIcon.setVisibility(item.isShowRightIcon() ? View.VISIBLE : View.GONE);

        if (service instanceof ChatRobotSkill) {
            ChatRobotSkill skill = (ChatRobotSkill) service;

            if(robotRepo == null) {
                robotRepo = new RobotRepository(vb.getRoot().getContext());
            }
            skill.setRobotRepository(robotRepo);

            // Kept as a Runnable so the same binding can run again on the main thread once async
            // display info is loaded, if the row still shows this skill.
            Runnable action = () -> {
                // If the row has since been rebound to another service, the async callback does
                // nothing.
                if (boundChatServices.get(vb.getRoot()) == skill) {
                    bindChatSkill(vb, skill);
                }
            };
            action.run();

            if (skill.needGetDisplayInfoAsync()) {
                skill.getDisplayInfoAsync().thenAccept(displayInfo -> {
                    runOnMain(action, displayInfo);
                });
            }

            String initContent = "";
            BaseBundle bundle = data.getService().getExtras();
            if(bundle != null){
                initContent = bundle.getString("send_content", "");
            }
            // The send action is offered only when the extras carry non-empty send_content and the
            // skill is a question of category 1. In every other case the button opens a chat; for
            // example, an empty send_content gives the chat action even for a question.
            if(!StringUtils.isEmpty(initContent) && skill.isQuestion() && skill.getCategory()==1){
                vb.actionIcon.setImageResource(DrawableRes2.ic_robot_send);
                vb.actionText.setText("发送");
                vb.actionButton.setOnClickListener(v -> onSendClick(data, position, v));
            }else{
                vb.actionIcon.setImageResource(DrawableRes2.ic_robot_chat);
                vb.actionText.setText("对话");
                vb.actionButton.setOnClickListener(v -> onChatClick(data, position, v));
            }
        }

        // A click on the whole chat row reaches itemClickListener through onDeleteClick,
        // separately from the action button.
        holder.itemView.setOnClickListener(v -> onDeleteClick(data, position, v));
    }

    public void bindCollectItem(VH holder, ListItemModel item, int position) {
        RecycleItemDirectiveCollectResultBinding vb = RecycleItemDirectiveCollectResultBinding.bind(holder.itemView);

        AnalyzedService data = (AnalyzedService) item.getData();
        AtomicService service = data.getService();

        vb.rightIcon.setVisibility(item.isShowRightIcon() ? View.VISIBLE : View.GONE);

        if (service instanceof DirectiveSkill) {
            DirectiveSkill skill = (DirectiveSkill) service;
            // Directive texts are joined with two spaces. When there is more than one, everything
            // after the first directive's length is greyed. For example, "ab" and "cde" give "ab
            // cde" with the span over 2 to 7, which covers the separator and the later directives.
            if(skill.findUserDirective()!=null && skill.findUserDirective().getDirectiveList()!=null){
                StringBuffer buf = new StringBuffer();
                for(int i=0; i<skill.findUserDirective().getDirectiveList().size(); i++) {
                    if(i!=0)buf.append("  ");
                    buf.append(((Directive) skill.findUserDirective().getDirectiveList().get(i)).directive);
                }

                SpannableString spannableBuilder = new SpannableString(buf.toString());
                if(skill.findUserDirective().getDirectiveList().size()>1) {
                    int start = ((Directive) skill.findUserDirective().getDirectiveList().get(0)).directive.length();
                    int end = spannableBuilder.length();
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#AAAAAA"));
                    spannableBuilder.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                vb.directives.setText(spannableBuilder);
            }

            // Title and tag come from the cached skill when it is a SkillDescriptor. Otherwise
            // they are cleared, so reused rows show nothing stale.
            AtomicService as = skill.getCachedSkill();
            SkillDescriptor cskill =
                    as instanceof SkillDescriptor ? (SkillDescriptor) as : null;

            if (cskill != null) {
                vb.title.setText(cskill.getDirectiveResultDisplayText());
                vb.categoryTag.setText(cskill.getCategoryTag());
            } else {
                vb.title.setText("");
                vb.categoryTag.setText("");
            }

            // Only DirectiveSkill rows get a click listener in this binder.
            vb.getRoot().setOnClickListener(v -> onShareClick(data, position, v));
        }
    }

    private void onShareClick(AnalyzedService item, int position, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemAction(item, position);
        }
    }

    private void onCopyItemClick(AnalyzedService item, int position, View view) {
        if (itemClickListener != null) {
            itemClickListener.onItemAction(item, position);
        }
    }

    public void bindToolsItem(VH holder, ListItemModel item, int position) {
        RecycleItemDirectiveToolsBinding vb = RecycleItemDirectiveToolsBinding.bind(holder.itemView);

        AnalyzedService data = (AnalyzedService) item.getData();
        AtomicService service = data.getService();
        String copyText = "";

        if (service instanceof ToolsSkill) {
            ToolsSkill skill = (ToolsSkill) service;
            String text = skill.getDirectiveResultDisplayText();
            if (text == null) {
                text = "";
            }
            int[] highLight = skill.getDisplayResultHighlightRange();

            // The highlight is used only when it is a pair with 0 <= start < end <= text length.
            // Anything else shows the text plain and leaves nothing to copy. For example, text
            // "Result: 42" with range {8, 10} highlights and copies "42".
            if (highLight != null && highLight.length == 2 && highLight[0] >= 0 && highLight[1] > highLight[0] && highLight[1] <= text.length()) {
                // Construct a SpannableString with different font size
                copyText = text.substring(highLight[0], highLight[1]);
                SpannableString spannableString = new SpannableString(text);

                // Create a style for the desired font size using dp units
                AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(18, true);
                StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);

                // Apply the size and bold styles to the highlighted range
                spannableString.setSpan(absoluteSizeSpan, highLight[0], highLight[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(styleSpan, highLight[0], highLight[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Set the modified text to the TextView
                vb.resultText.setText(spannableString);
            } else {
                vb.resultText.setText(text);
            }

            vb.categoryTag.setText(skill.getCategoryTag());
            IconBinder.bindIcon(vb.icon, skill);
        }
        String finalCopyText = copyText;
        // The copy button appears only when a highlighted value exists, and it then takes the
        // right icon's place. Otherwise the right icon follows the item's flag.
        if(StringUtils.isEmpty(finalCopyText)){
            vb.copyButton.setVisibility(View.GONE);
            vb.rightIcon.setVisibility(item.isShowRightIcon() ? View.VISIBLE : View.GONE);
        } else {
            vb.copyButton.setVisibility(View.VISIBLE);
            vb.rightIcon.setVisibility(View.GONE);
        }
        // Uses a final copy so that the lambda captures the value chosen above.
        vb.copyButton.setOnClickListener(v -> copyToClipboard(finalCopyText, v));
        holder.itemView.setOnClickListener(v -> onCopyItemClick(data, position, v));
    }

    /**
     * Puts text on the system clipboard as plain text with no label and shows a toast with the
     * outcome. Any exception, such as a missing clipboard service, shows the failure toast
     * instead.
     */
    public static void copyToClipboard(String text, View v) {
        Context context = v.getContext();
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(null, text);
            clipboard.setPrimaryClip(clip);
            ToastUtils.showText(context, "已复制到剪贴板");
        } catch (Exception e) {
            ToastUtils.showText(context, "复制失败");
        }

    }

    public final void addAppShortcuts(LinearLayout container, SkillDescriptor skill) {
        // Icons for the skill's app list are added to container by MarketShortcutListAdapter;
        // convert empties the container before calling this.
        MarketShortcutListAdapter.addIconViews(skill.getAppInfoList(), container);
    }

    public void setActionListener(ActionListener2 listener) {
        actionListener = listener;
    }

    public void setOnItemClickListener(ItemAction<AnalyzedService> listener) {
        itemClickListener = listener;
    }

    /**
     * The action is "robot_send" for the send button and "robot_chat" for the chat button.
     */
    public interface ActionListener2 {
        void onAction(AnalyzedService item, int position, String action);
    }
}
