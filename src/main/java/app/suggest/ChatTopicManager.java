/*
 * Keeps one gathered-topic record per app package and chat target, and offers string helpers for
 * topic text. saveGather finds the record through findTopicInfo and queryTopicInfo, copies every
 * field from the GatherData with copyGatherFields, then inserts a new record or updates the found
 * one by id.
 */
package app.suggest;

import app.accessibility.StringUtils;
import app.db.dao.ChatTopicDao;

import android.content.Context;

import chat.model.GatherData;

import com.velsatro.db.model.ChatTopicInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatTopicManager {

    public Context context;
    public ChatTopicDao topicDao;

    public ChatTopicManager(Context context) {
        this.context = context;
        topicDao = new ChatTopicDao(context);
    }

    /**
     * Whatever the getters return, null included, replaces the stored value. The id is left
     * untouched, so updates keep their key.
     */
    public final void copyGatherFields(GatherData gatherData, ChatTopicInfo info) {
        info.app_package_name = gatherData.getPackageName();
        info.chat_target_name = gatherData.getTargetName();
        info.chat_topics = gatherData.getTopics();
        info.chat_topic_suggest = gatherData.getTopicSuggest();
        info.gather_content = gatherData.getGatherContent();
        info.gather_refining_content = gatherData.getGatherRefiningContent();
        info.gather_mode = gatherData.getGatherMode();
    }

    /**
     * Skips empty keys; otherwise deletes each record getChatTopics returns.
     */
    public void deleteTopics(String app_package_name, String chat_target_name) {
        if (StringUtils.isEmptyString(app_package_name) || StringUtils.isEmptyString(chat_target_name))
            return;
        List<ChatTopicInfo> list = topicDao.getChatTopics(app_package_name, chat_target_name);
        if (list != null) {
            for (ChatTopicInfo topicInfo : list) {
                topicDao.deleteEntity(topicInfo);
            }
        }
    }

    public ChatTopicInfo findTopicInfo(GatherData gatherData) {
        if (gatherData == null)
            return null;
        return queryTopicInfo(gatherData.getPackageName(), gatherData.getTargetName());
    }

    /**
     * Empty keys return null without a query, so saveGather inserts a fresh record for such data
     * each time.
     */
    public ChatTopicInfo queryTopicInfo(String app_package_name, String chat_target_name) {
        if (StringUtils.isEmptyString(app_package_name) || StringUtils.isEmptyString(chat_target_name))
            return null;
        return topicDao.getChatTopic(app_package_name, chat_target_name);
    }

    /**
     * " a , b " gives [a, b]. String.split drops trailing empty pieces, so "," gives an empty
     * array, while "a,,b" keeps an empty middle item.
     */
    public List<String> splitCommaList(String topics) {
        if (StringUtils.isEmptyString(topics))
            return new ArrayList<String>();
        String[] sarray = topics.split(",");
        if (sarray.length == 0)
            return new ArrayList<String>();
        List<String> topicList = new ArrayList<>(sarray.length);
        for (String st : sarray) {
            topicList.add(st.trim());
        }
        return topicList;
    }

    public String extractNumberedNames(String text) {
        // 匹配逻辑是查找"数字."与"["之间的字段
        Pattern pattern = Pattern.compile("(?<=([0-9][\\.]))(.*)(?=[\\[])");
        Matcher matcher = pattern.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            sb.append(matcher.group());
            sb.append(",");
        }
        String namesString = sb.toString();
        // With no match the result is the empty string.
        if (namesString.length() > 0 && namesString.endsWith(",")) {
            namesString = namesString.substring(0, namesString.length() - 1);
        }
        return namesString;
    }

    public void saveGather(GatherData gatherData) {
        ChatTopicInfo info = findTopicInfo(gatherData);
        if (info == null) {
            info = new ChatTopicInfo();
            copyGatherFields(gatherData, info);
            topicDao.insertChatTopic(info);
        } else {
            copyGatherFields(gatherData, info);
            topicDao.updateChatTopic(info.id, info);
        }
    }
}
