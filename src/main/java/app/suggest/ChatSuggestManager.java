/*
 * Persists chat suggestion history and suggestion settings through two DAOs built from the
 * constructor's Context. History saves are upserts. saveChatHistory keys rows on package, target
 * and message text, while saveSuggestHistory and saveSuggests key them on package, target and
 * button name under tab type "analyzer". Each history save calls trimHistory before anything else.
 * Settings rows sit in "group_app" or "group_default", are inserted only when their item name is
 * new in that group, and hold a 0/1 state that the toggle methods flip.
 */
package app.suggest;

import android.content.Context;
import android.text.TextUtils;

import app.db.dao.ChatConfigDao;
import app.db.dao.ChatHistoryDao;
import app.util.JsonUtil;

import chat.model.SuggestData;

import com.google.gson.Gson;
import com.velsatro.db.model.ChatSuggestConfig;
import com.velsatro.db.model.ChatSuggestHistory;

import java.util.List;

public class ChatSuggestManager {

    public Context context;
    public ChatHistoryDao historyDao;
    public ChatConfigDao configDao;

    public ChatSuggestManager(Context context) {
        this.context = context;
        configDao = new ChatConfigDao(context);
        historyDao = new ChatHistoryDao(context);
    }

    /**
     * The trim runs before the guard, so even a call that stores nothing can delete rows. A match
     * on package, target and message only gets its JSON replaced, and a new row is written with no
     * tab type or button name.
     */
    public void saveChatHistory(String app_package_name, String chat_target_name, String chat_history_message, String suggest_info_json) {
        trimHistory();
        if (TextUtils.isEmpty(app_package_name) || TextUtils.isEmpty(chat_target_name) || chat_target_name.equals("未知"))
            return;
        ChatSuggestHistory chatSuggestHistory = findHistory(app_package_name, chat_target_name, chat_history_message);
        if (chatSuggestHistory != null) {
            chatSuggestHistory.suggest_info_json = suggest_info_json;
            historyDao.updateById(chatSuggestHistory.id, chatSuggestHistory);
        } else {
            ChatSuggestHistory history = new ChatSuggestHistory();
            history.app_package_name = app_package_name;
            history.chat_target_name = chat_target_name;
            history.chat_history_message = chat_history_message;
            history.suggest_info_json = suggest_info_json;
            historyDao.insert(history);
        }
    }

    /**
     * 保存分析页的建议记录
     */
    public void saveSuggestHistory(String app_package_name, String chat_target_name, String button_name, String suggest_info_json) {
        trimHistory();
        // Same guard as findAnalyzerHistory, so an empty or "未知" target stores nothing. New rows
        // get tab type "analyzer", the literal that findAnalyzerHistory queries with.
        if (TextUtils.isEmpty(app_package_name) || TextUtils.isEmpty(chat_target_name) || chat_target_name.equals("未知"))
            return;
        ChatSuggestHistory chatSuggestHistory = findAnalyzerHistory(app_package_name, chat_target_name, button_name);
        if (chatSuggestHistory != null) {
            chatSuggestHistory.suggest_info_json = suggest_info_json;
            historyDao.updateById(chatSuggestHistory.id, chatSuggestHistory);
        } else {
            ChatSuggestHistory history = new ChatSuggestHistory();
            history.app_package_name = app_package_name;
            history.chat_target_name = chat_target_name;
            history.suggest_info_json = suggest_info_json;
            history.chat_tab_type = "analyzer";
            history.chat_button_name = button_name;
            historyDao.insert(history);
        }
    }

    /**
     * Once findAll returns 1000 or more rows, the first 500 in that list are deleted one by one:
     * 1000 rows leave 500, and 1230 leave 730. Which rows go depends only on the order findAll
     * returns.
     */
    public final void trimHistory() {
        List<ChatSuggestHistory> historyList = historyDao.findAll();
        int size = 0;
        if (historyList != null) {
            size = historyList.size();
        }
        if (size >= 1000) {
            for (int i = 0; i < 500; i++) {
                ChatSuggestHistory history = historyList.get(i);
                historyDao.deleteEntity(history);
            }
        }
    }

    /**
     * 历史记录的删除
     */
    public void deleteHistory(String app_package_name, String chat_target_name, String chat_button_name) {
        // No argument check here: every row findByChatTarget returns is deleted, and a null list
        // does nothing.
        List<ChatSuggestHistory> list = historyDao.findByChatTarget(app_package_name, chat_target_name, chat_button_name);
        if (list != null) {
            for (ChatSuggestHistory chatSuggestHistory : list) {
                historyDao.deleteEntity(chatSuggestHistory);
            }
        }
    }

    /**
     * Each item becomes an analyzer row whose button name is its style and whose JSON is its Gson
     * form run through JsonUtil.format. Since saveSuggestHistory trims first, trimHistory runs
     * once per item.
     */
    public void saveSuggests(String app_package_name, String chat_target_name, List<SuggestData> suggestList) {
        if (suggestList == null || suggestList.size() == 0)
            return;
        for (int i = 0; i < suggestList.size(); i++) {
            saveSuggestHistory(app_package_name, chat_target_name, suggestList.get(i).getStyle(), JsonUtil.format(new Gson().toJson(suggestList.get(i)), ""));
        }
    }


    /**
     * Returns null without querying for an empty package, an empty target or the target "未知".
     * findAnalyzerHistory uses the same guard but matches by button name instead of message text.
     */
    public ChatSuggestHistory findHistory(String chat_app, String chat_target_name, String chat_history_message) {
        if (TextUtils.isEmpty(chat_app) || TextUtils.isEmpty(chat_target_name) || chat_target_name.equals("未知"))
            return null;
        return historyDao.findByKey(chat_app, chat_target_name, chat_history_message);
    }

    public ChatSuggestHistory findAnalyzerHistory(String chat_app, String chat_target_name, String chat_button_name) {
        if (TextUtils.isEmpty(chat_app) || TextUtils.isEmpty(chat_target_name) || chat_target_name.equals("未知"))
            return null;
        return historyDao.findByButton(chat_app, chat_target_name, "analyzer", chat_button_name);
    }

    /**
     * The argument is used as the package key inside "group_app". The stored item name comes back,
     * or an empty string when nothing matches.
     */
    public String getAppConfigName(String config_item_id) {
        ChatSuggestConfig chatSuggestConfig = configDao.findByGroupAndPackage("group_app", config_item_id);
        if (chatSuggestConfig != null)
            return chatSuggestConfig.config_item_name;
        else return "";
    }

    /**
     * 默认应用配置信息
     */
    public void initDefaultApps() {
        // Entries whose name is already stored are skipped, so repeat calls add only the missing
        // ones and keep existing states.
        addAppConfig("微信", "com.tencent.mm");
        addAppConfig("QQ", "com.tencent.mobileqq");
        addAppConfig("牵手", "com.tantan.x");
        addAppConfig("Soul", "cn.soulapp.android");
        addAppConfig("伊对", "me.yidui");
        addAppConfig("她说", "com.intelcupid.shesay");
        addAppConfig("探探", "com.p1.mobile.putong");
        addAppConfig("积目", "com.fenzotech.jimu");
        addAppConfig("XEva", "com.ms.dsal");
        addAppConfig("青藤之恋", "com.wepie.ivy");
        addAppConfig("企业微信", "com.tencent.wework");
        addAppConfig("小红书", "com.xingin.xhs");
        addAppConfig("抖音", "com.ss.android.ugc.aweme");
        addAppConfig("幸福客", "com.f101.android");
    }

    public void addAppConfig(String APP_NAME, String APP_PACKAGE_NAME) {
        // Existence is checked by name only, so an existing entry keeps its stored package even if
        // another one is passed. New entries get the id "group_app-" plus the name, and state 0.
        ChatSuggestConfig chatSuggestConfig = configDao.findByGroupAndItemName("group_app", APP_NAME);
        if (chatSuggestConfig == null) {
            chatSuggestConfig = new ChatSuggestConfig();
            chatSuggestConfig.group_name = "group_app";
            chatSuggestConfig.config_item_name = APP_NAME;
            chatSuggestConfig.config_item_id = "group_app-" + APP_NAME;
            chatSuggestConfig.config_item_state = 0;
            chatSuggestConfig.app_package_name = APP_PACKAGE_NAME;
            configDao.insert(chatSuggestConfig);
        }
    }

    /**
     * Works like addAppConfig but for "group_default". The new row also stores the group index and
     * group name and starts with the caller's state; an existing name is left as it is.
     */
    public void addDefaultConfig(int config_item_group_index, String config_item_group_name, String name, int state) {
        ChatSuggestConfig chatSuggestConfig = configDao.findByGroupAndItemName("group_default", name);
        if (chatSuggestConfig == null) {
            chatSuggestConfig = new ChatSuggestConfig();
            chatSuggestConfig.group_name = "group_default";
            chatSuggestConfig.config_item_group_index = config_item_group_index;
            chatSuggestConfig.config_item_group_name = config_item_group_name;
            chatSuggestConfig.config_item_name = name;
            chatSuggestConfig.config_item_id = "group_default-" + name;
            chatSuggestConfig.config_item_state = state;
            configDao.insert(chatSuggestConfig);
        }
    }

    /**
     * Deletes every "group_default" row one at a time; a null list does nothing.
     */
    public void removeDefaultConfigs() {
        List<ChatSuggestConfig> list = getConfigList("group_default");
        if (list != null) {
            for (int x = 0; x < list.size(); x++) {
                ChatSuggestConfig chatSuggestConfig = list.get(x);
                configDao.deleteEntity(chatSuggestConfig);
            }
        }
    }

    /**
     * toggle默认值是0，选中值是1
     */
    public void toggleAppConfig(String app_name) {
        toggleConfig("group_app", app_name);
    }

    /**
     * State 0 becomes 1 and any other value becomes 0, then the row is written back by id. An
     * unknown name changes nothing.
     */
    public void toggleConfig(String groupName, String app_name) {
        ChatSuggestConfig chatSuggestConfig = configDao.findByGroupAndItemName(groupName, app_name);
        if (chatSuggestConfig != null) {
            if (chatSuggestConfig.config_item_state == 0) {
                chatSuggestConfig.config_item_state = 1;
            } else {
                chatSuggestConfig.config_item_state = 0;
            }
            configDao.updateById(chatSuggestConfig.id, chatSuggestConfig);
        }
    }

    /**
     * default_name is the item name and group_name is the item's group name. toggleItemState hands
     * them to the DAO as group name first and item name second, and applies the same flip as
     * toggleConfig.
     */
    public void toggleDefaultConfig(String default_name, String group_name) {
        toggleItemState("group_default", default_name, group_name);
    }

    public void toggleItemState(String groupName, String default_name, String group_name) {
        ChatSuggestConfig chatSuggestConfig = configDao.findByGroupItemGroupAndName(groupName, group_name, default_name);
        if (chatSuggestConfig != null) {
            if (chatSuggestConfig.config_item_state == 0) {
                chatSuggestConfig.config_item_state = 1;
            } else {
                chatSuggestConfig.config_item_state = 0;
            }
            configDao.updateById(chatSuggestConfig.id, chatSuggestConfig);
        }
    }

    public List<ChatSuggestConfig> getConfigList(String groupName) {
        return configDao.findByGroupName(groupName);
    }

    public List<ChatSuggestConfig> getDefaultConfigList() {
        // Only items still at state 0 are returned.
        return configDao.findByGroupAndState("group_default", 0);
    }
}
