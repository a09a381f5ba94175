/*
 * Builds the "my robots" list from the robot repository and shows each entry as a row with a name,
 * an icon and an optional pin marker. reload or updateList splits the profiles by type and
 * attaches the stored use records. It also takes the highest-priority category-1 default robot out
 * as topItem. The remaining robots are sorted so pinned ones come first by pin time, then the rest
 * by last use. Each profile is wrapped as a ChatRobotSkill inside a ListItemModel, and row clicks
 * reach itemClickListener with the item's current data position.
 */
package pcg.talkbackplus.directive;

import android.content.Context;
import android.util.ArrayMap;
import android.view.View;

import app.resources.DrawableRes2;
import app.resources.LayoutRes2;

import app.service.RobotRepository;

import com.google.android.accessibility.talkback.databinding.RecycleItemDirectiveOvlerlayMyRobotBinding;
import com.velsatro.SimpleDiffAdapter;
import com.velsatro.db.model.RobotCategory;
import com.velsatro.db.model.RobotUseData;
import com.velsatro.db.model.RobotUseData2;
import com.velsatro.db.model.UserRobot;
import com.velsatro.db.model.UserRobotUseData;
import com.velsatro.model.RobotProfile;

import app.entry.EntryTypeNames;

import scanner.ui.IconBinder;

import util.ListUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import pcg.talkbackplus.skill.ChatRobotSkill;

/**
 * Adapter that lists the user's own robots together with the official robots
 * that have been used or pinned. Pinned robots come first, the rest are
 * ordered by their last use.
 */
public class DirectiveMyRobotAdapter extends SimpleDiffAdapter {
    /**
     * Created in the constructor from the given context. It supplies robots, use records and
     * categories to updateList, and it is also handed to every skill built by createSkill.
     */
    public RobotRepository robotRepo;
    public Context context;
    public ItemAction<ListItemModel> itemClickListener;

    /**
     * The highest-priority default robot with status 2 and category 1 found by the last updateList
     * call, or null if there was none. It is kept out of the rows shown here.
     */
    public RobotProfile topItem;

    public DirectiveMyRobotAdapter(Context context) {
        this.context = context;
        robotRepo = new RobotRepository(context);
    }

    /**
     * Runs the whole updateList pipeline again, which also reads use records and categories from
     * the repository afresh.
     */
    public void reload() {
        updateList(robotRepo.listAllRobotsLocal());
    }

    public void setOnItemClickListener(ItemAction<ListItemModel> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getLayoutId(int viewType) {
        return LayoutRes2.recycle_item_directive_ovlerlay_my_robot;
    }

    private void onItemClicked(ListItemModel item, View view) {
        if (itemClickListener != null) {
            // The position is looked up with getDataPosition at click time, so it matches the
            // item's current place even if updateItems has moved rows since binding.
            itemClickListener.onItemAction(item, getDataPosition(item));
        }
    }

    @Override
    public void convert(VH holder, ListItemModel item, int position) {
        RecycleItemDirectiveOvlerlayMyRobotBinding vb = RecycleItemDirectiveOvlerlayMyRobotBinding.bind(holder.itemView);
        if (item.getData() instanceof ChatRobotSkill) {
            ChatRobotSkill skill = (ChatRobotSkill) item.getData();
            vb.robotName.setText(skill.getDisplayText());
            IconBinder.applyIconSettings(vb.robotIcon, skill);
            RobotUseData2 robotUse = skill.getRobot().getRobotUseData();
            // Reset to hidden first because row views are reused. Without this, a pin icon left by
            // an earlier sticky robot would stay on a row that is not pinned.
            vb.stickyIcon.setVisibility(View.GONE);
            if (robotUse != null && robotUse.isNeedSticky()) {
                vb.stickyIcon.setVisibility(View.VISIBLE);
                vb.stickyIcon.setImageResource(DrawableRes2.ic_pin_top);
            }
        }
        vb.getRoot().setOnClickListener(v -> onItemClicked(item, v));
    }

    public final List<ListItemModel> toListItems(List<RobotProfile> robots) {
        return robots.stream().map(this::createListItem).collect(Collectors.toList());
    }

    private ListItemModel createListItem(RobotProfile robot) {
        // The robot id becomes the item's string key and the name its text. Every item gets type 2
        // and carries a ChatRobotSkill as data, which convert checks for.
        return new ListItemModel("" + robot.getId(), robot.getName())
                .setType(2)
                .setData(createSkill(robot));
    }

    public final ChatRobotSkill createSkill(RobotProfile robotProfile) {
        ChatRobotSkill result = ChatRobotSkill.fromRobot(robotProfile);
        // Every skill shares the adapter's repository and gets the same label from EntryTypeNames.
        result.setRobotRepository(robotRepo);
        result.setLabel(EntryTypeNames.nameOf(13));
        return result;
    }

    /**
     * Null input leaves the current list untouched. Type 1 profiles go to defaultRobots, type 2
     * profiles are cast to UserRobot and listed, and any other type is dropped.
     */
    public final void updateList(List<RobotProfile> robots) {
        if (robots == null) {
            return;
        }
        List<RobotProfile> defaultRobots = ListUtils.newArrayList();
        List<UserRobot> userRobots = ListUtils.newArrayList();
        for (RobotProfile robot : robots) {
            if (robot.getType() == 1) {
                defaultRobots.add(robot);
            } else if (robot.getType() == 2) {
                userRobots.add((UserRobot) robot);
            }
        }
        // Reset before the loop so that a robot chosen by an earlier call is not kept once it no
        // longer qualifies.
        topItem = null;
        // Sorting by descending priority first means that, among equal top priorities, the first
        // robot in this order becomes topItem, because topItem changes only on a strictly greater
        // priority.
        defaultRobots.sort(DirectiveMyRobotAdapter::comparePriority);
        List<RobotProfile> officialRobots = ListUtils.newArrayList();
        List<RobotProfile> userCreatedRobots = ListUtils.newArrayList(userRobots);
        List<RobotProfile> finalItems = new ArrayList<>();
        Map<Long, RobotUseData> robotUse = new ArrayMap<>();
        // Only use records with a last use time above zero or a sticky flag are kept, keyed by
        // robot id. A later record with the same id replaces an earlier one.
        robotRepo.listRobotUseData().forEach(r -> collectRobotUse(robotUse, r));
        Map<Long, UserRobotUseData> userRobotUse = new ArrayMap<>();
        robotRepo.listUserRobotUseData().forEach(r -> collectUserRobotUse(userRobotUse, r));
        // Collects the ids of every category except id 1. The weight sort does not survive
        // collection into a Set, so only membership is used.
        Set<Integer> userCategoryId = robotRepo.listCategories()
                .stream()
                .filter(DirectiveMyRobotAdapter::isNotDefaultCategory)
                .sorted(DirectiveMyRobotAdapter::compareWeight)
                .collect(Collectors.toList())
                .stream().map(DirectiveMyRobotAdapter::categoryId)
                .collect(Collectors.toSet());
        Map<Integer, List<RobotProfile>> groupedRobotList = new ArrayMap<>();
        for (RobotProfile robot : defaultRobots) {
            // A default robot with a kept use record is shown whatever its status or category,
            // because this check runs before the status filter below.
            if (robotUse.containsKey(robot.getId())) {
                userCreatedRobots.add(robot);
            }
            // Only robots with status 2 reach the category handling that picks topItem and fills
            // officialRobots and groupedRobotList.
            if (robot.getStatus() != 2) {
                continue;
            }
            if (robot.getCategory() == 1) {
                if (topItem == null || robot.getPriority() > topItem.getPriority()) {
                    topItem = robot;
                }
                continue;
            }
            if (!userCategoryId.contains(robot.getCategory())) {
                officialRobots.add(robot);
                continue;
            }
            List<RobotProfile> categoryItems = groupedRobotList.containsKey(robot.getCategory())
                    ? groupedRobotList.get(robot.getCategory()) : null;
            if (categoryItems == null) {
                categoryItems = ListUtils.newArrayList();
                groupedRobotList.put(robot.getCategory(), categoryItems);
            }
            categoryItems.add(robot);
        }
        // attachUseData sets each robot's use record and filters out topItem. The shown list is
        // therefore user robots plus used default robots, minus topItem, ordered by compareByUse.
        finalItems.addAll(userCreatedRobots.stream()
                .filter(robot -> DirectiveMyRobotAdapter.this.attachUseData(robotUse, userRobotUse, robot))
                .sorted(DirectiveMyRobotAdapter::compareByUse)
                .collect(Collectors.toList()));
        List<ListItemModel> newItems = toListItems(finalItems);
        // On the first fill, the data is set wholesale and the whole view is refreshed. After
        // that, updateItems is given the new list.
        if (getItemCount() == 0) {
            setData(newItems);
            notifyDataSetChanged();
        } else {
            updateItems(newItems);
        }
    }

    public static Integer categoryId(RobotCategory r) {
        return r.id;
    }

    public static boolean isNotDefaultCategory(RobotCategory r) {
        return r.id != 1;
    }

    public static int compareWeight(RobotCategory r1, RobotCategory r2) {
        // Sorts by descending weight. For example, weights 5 and 9 give 9 - 5 = 4, so the weight-9
        // category sorts first.
        return r2.weight - r1.weight;
    }

    public static void collectRobotUse(Map<Long, RobotUseData> container, RobotUseData it) {
        // Records with no use time and no pin are skipped, so robots that were never used or
        // pinned get no use data.
        if (it.last_use_time > 0 || it.need_sticky) {
            container.put(it.id, it);
        }
    }

    public static void collectUserRobotUse(Map<Long, UserRobotUseData> container, UserRobotUseData it) {
        if (it.last_use_time > 0 || it.need_sticky) {
            container.put(it.id, it);
        }
    }

    /**
     * Type 1 robots take their record from robotUse, and every other type takes it from
     * userRobotUse. A robot with no kept record gets null, which compareByUse sorts last. Returns
     * false only for topItem, which drops it in the stream filter.
     */
    private boolean attachUseData(Map<Long, RobotUseData> robotUse, Map<Long, UserRobotUseData> userRobotUse, RobotProfile robot) {
        int type = robot.getType();
        long id = robot.getId();
        if (type == 1) {
            robot.setRobotUseData(robotUse.get(id));
        } else {
            robot.setRobotUseData(userRobotUse.get(id));
        }
        return robot != topItem;
    }

    /**
     * Robots with use data sort before those without, and pinned robots before unpinned ones. Two
     * pinned robots sort by newer sticky time first; otherwise the newer last use time comes
     * first. For example, last uses 300 and 100 give Long.compare(100, 300) = -1, so the 300 robot
     * comes first.
     */
    public static int compareByUse(RobotProfile c1, RobotProfile c2) {
        RobotUseData2 c1use = c1.getRobotUseData();
        RobotUseData2 c2use = c2.getRobotUseData();
        if (c1use == null || c2use == null) {
            return (c1use != null) ? -1 : ((c2use != null) ? 1 : 0);
        }
        if (c1use.isNeedSticky() && !c2use.isNeedSticky()) {
            return -1;
        }
        if (!c1use.isNeedSticky() && c2use.isNeedSticky()) {
            return 1;
        }
        if (c1use.isNeedSticky() && c2use.isNeedSticky()) {
            return Long.compare(c2use.getStickyTime(), c1use.getStickyTime());
        }
        return Long.compare(c2use.getLastUseTime(), c1use.getLastUseTime());
    }

    public static int comparePriority(RobotProfile r1, RobotProfile r2) {
        // Sorts by descending priority through subtraction. For example, priorities 3 and 7 give 7
        // - 3 = 4, so the priority-7 robot sorts first.
        return r2.getPriority() - r1.getPriority();
    }
}
