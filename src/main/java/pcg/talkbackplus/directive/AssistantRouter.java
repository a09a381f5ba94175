/*
 * Picks a robot profile for an input string by prefix matching. reloadPrefixes rebuilds the prefix
 * list from the repository's locally stored robots. Each robot gets one entry for its name
 * followed by DEFAULT_PROMPT, and one entry per wakeup word. findAssistantFor gathers every robot
 * with a prefix that starts the input, orders them and returns the first. Until reloadPrefixes has
 * run, the list is empty and every lookup returns null.
 */
package pcg.talkbackplus.directive;

import android.content.Context;
import android.util.ArrayMap;
import android.util.Pair;

import com.velsatro.model.RobotProfile;

import util.ListUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import app.service.RobotRepository;

public class AssistantRouter {
    private static final String DEFAULT_PROMPT = "你好";

    public Context appContext;

    public RobotRepository repository;

    public Map<String, RobotProfile> assistantCache;

    public List<Pair<String, RobotProfile>> prefixEntries;

    public AssistantRouter(Context context) {
        this.appContext = context.getApplicationContext();
        this.repository = new RobotRepository(this.appContext);
        this.assistantCache = new ArrayMap<>();
        this.prefixEntries = new LinkedList<>();
    }

    /**
     * Returns null for null or empty input, or when no prefix starts the input. A robot matched by
     * several prefixes is added once per match, but only the first sorted entry is returned.
     */
    public RobotProfile findAssistantFor(String input) {
        if (input == null || input.length() == 0) {
            return null;
        }
        ArrayList items = ListUtils.newArrayList();
        for (Pair<String,RobotProfile> entry : this.prefixEntries) {
            if (input.startsWith(entry.first)) {
                items.add(entry.second);
            }
        }
        // Ordering: a type 1, category 1 profile goes first, then type 2 before type 1. Within one
        // type, higher priority wins, then the larger createTime. Example: same type with
        // priorities 5 and 3 gives compare(5, 3) = 3 - 5 = -2, so the priority 5 profile sorts
        // ahead.
        List<RobotProfile> candidates = (List<RobotProfile>) items.stream().sorted(new Comparator<RobotProfile>() {
            @Override
            public int compare(RobotProfile o, RobotProfile o2) {
                if (o.getType() == 1 && o.getCategory() == 1) {
                    return -1;
                }
                if (o2.getType() == 1 && o2.getCategory() == 1) {
                    return 1;
                }
                if (o.getType() == 1 && o2.getType() == 2) {
                    return 1;
                }
                if (o.getType() == 2 && o2.getType() == 1) {
                    return -1;
                }
                if (o.getType() == o2.getType()) {
                    if (o.getPriority() != o2.getPriority()) {
                        return o2.getPriority() - o.getPriority();
                    }
                    return (int) (o2.getCreateTime() - o.getCreateTime());
                }
                return 0;
            }
        }).collect(Collectors.toList());
        return candidates.size() > 0 ? candidates.get(0) : null;
    }

    public void reloadPrefixes() {
        // Clearing first keeps repeated reloads from piling up duplicates, and leaves the list
        // empty when the repository returns nothing.
        this.prefixEntries.clear();

        List<RobotProfile> robots = this.repository.listAllRobotsLocal();
        if (robots == null || robots.size() <= 0) {
            return;
        }

        for (RobotProfile robot : robots) {
            // This key matches only input that begins with the robot's name followed directly by
            // the greeting constant.
            Pair<String, RobotProfile> pair = new Pair<>(robot.getName() + DEFAULT_PROMPT, robot);
            this.prefixEntries.add(pair);
            if (robot.getWakeupWords() != null) {
                for (String word : robot.getWakeupWords()) {
                    Pair<String, RobotProfile> entry = new Pair<>(word, robot);
                    this.prefixEntries.add(entry);
                }
            }
        }
    }
}
