/*
 * Shows a user's chat robots in two lists: a horizontal strip with the featured robot and the
 * robots the user has used or pinned, and a vertical list of active recommended robots grouped
 * under category headers. Robots are read from local storage through RobotRepository. When nothing
 * is cached, a chained network fetch fills storage and the result is rendered on the main thread;
 * otherwise the cached list renders at once and a background sync runs if the last one is over six
 * hours old. Long-pressing a strip item opens a popup with pin, unpin, delete or desktop-shortcut
 * actions, and tapping any item opens a chat screen after a login check.
 */
package scanner.im;

import static util.ListUtils.newArrayList;
import static util.ListUtils.newList;

import tracking.TrackablePage;
import exception.ProcessException;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;

import com.alibaba.android.arouter.facade.Postcard;
import com.google.android.accessibility.talkback.databinding.FragmentRobotManagerBinding;
import com.google.android.accessibility.talkback.databinding.RecycleItemMyRobotBinding;
import com.velsatro.QuickAdapter;
import com.velsatro.activity.BaseActivity;
import com.velsatro.db.model.RobotCategory;
import com.velsatro.db.model.RobotUseData;
import com.velsatro.db.model.RobotUseData2;
import com.velsatro.db.model.UserRobot;
import com.velsatro.db.model.UserRobotUseData;
import com.velsatro.model.RobotProfile;
import com.velsatro.widget.PopupListWindow;
import com.velsatro.widget.ToastUtils;

import app.util.BitmapUtils;

import app.service.AccountManager;
import app.service.RobotRepository;
import app.service.SettingsStore;

import router.RouteHelper;

import router.Router;

import nfc.shortcut.ShortcutPinHelper;

import pcg.talkbackplus.skill.ChatRobotSkill;

import scanner.im.adapter.MyRobotAdapter;
import scanner.im.adapter.RobotListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

public class RobotManagerFragment extends Fragment implements TrackablePage {
    private final String TAG = RobotManagerFragment.class.getSimpleName();
    private Activity activity;
    private FragmentRobotManagerBinding binding;
    private MyRobotAdapter myRobotAdapter;
    private RobotListAdapter listAdapter;
    private LinearLayoutManager myRobotLayoutManager;
    private LinearLayoutManager listLayoutManager;
    private ActivityResultLauncher<Intent> loginLauncher;
    private ActivityResultLauncher<Intent> skillLauncher;
    private ActivityResultLauncher<Intent> refreshLauncher;
    private RobotRepository robotRepository;
    private SettingsStore preferences;
    /**
     * Chosen again on every renderRobots call. It is shown first in the strip, left out of the
     * use-sorted part so it appears once, and checked by showItemMenu to decide whether to offer
     * only the shortcut action.
     */
    private RobotProfile featuredRobot;
    private Handler handler;
    private Vibrator vibrator;
    private PopupListWindow popupMenu;
    /**
     * Set by the long-press gesture and cleared by the touch interceptor on the next move, cancel
     * or up event.
     */
    private boolean longPressing;
    /**
     * Cleared by the first idle load after attach, so later onResume calls do not reload the lists
     * again.
     */
    private boolean needsLoad = true;

    /**
     * The same name is passed as the login route's from_page and as each skill's source page.
     */
    @Override
    public String getTrackerPageName() {
        return "robot_manager";
    }

    /**
     * onCreateView and the other methods use activity without checking it, so they rely on the
     * fragment being hosted by an Activity.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
        preferences = new SettingsStore(context);
        // Reset on every attach, so a re-attached fragment loads again on its next idle pass.
        needsLoad = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The androidx result API requires launchers to be registered before the fragment is
        // started, so all three are created here. Each callback checks that the host is still
        // alive, because a result can arrive after it was destroyed.
        loginLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (activity != null && !activity.isDestroyed()) {
                    loadRobots();
                }

            }
        });
        skillLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (activity != null && !activity.isDestroyed()) {
                    onSkillActivityResult(result);
                }
            }
        });
        refreshLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (activity != null && !activity.isDestroyed()) {
                    onRefreshResult(result);
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = FragmentRobotManagerBinding.inflate(getLayoutInflater());
        ConstraintLayout rootView = binding.getRoot();
        // The repository and adapters are created here, so loadRobots and the click handlers only
        // work after the view exists.
        robotRepository = new RobotRepository(activity);
        listAdapter = new RobotListAdapter(activity);
        myRobotAdapter = new MyRobotAdapter(activity);
        // Repository futures may complete on other threads, so every UI update from them is posted
        // through this main-thread handler.
        handler = new Handler(Looper.getMainLooper());
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);

        myRobotLayoutManager = new LinearLayoutManager(activity);
        // The horizontal strip gets the long-press menu set up in setupListeners. The vertical
        // list below only handles taps.
        myRobotLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        binding.firstList.setLayoutManager(myRobotLayoutManager);
        binding.firstList.setAdapter(myRobotAdapter);

        listLayoutManager = new LinearLayoutManager(activity);
        listLayoutManager.setOrientation(RecyclerView.VERTICAL);
        binding.secondList.setLayoutManager(listLayoutManager);
        binding.secondList.setAdapter(listAdapter);

        setupListeners();

        // Taps in both lists end in openAiChat for items holding a ChatRobotSkill; other items are
        // ignored.
        listAdapter.setItemClickListener((itemData, position) -> onMyRobotClick(itemData, position));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first load waits until the main queue is idle. loadOnIdle returns false, so each
        // handler runs once, and needsLoad makes only the first pass after attach do any work.
        Looper.getMainLooper().getQueue().addIdleHandler(this::loadOnIdle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A one-shot toast request carried by the host intent. The extra is removed so the toast
        // does not repeat on the next start.
        if (activity.getIntent() != null &&
                activity.getIntent().getBooleanExtra("need_toast", false)) {
            activity.getIntent().removeExtra("need_toast");
            String message = activity.getIntent().getStringExtra("toast_message");
            if (!TextUtils.isEmpty(message)) {
                Looper.getMainLooper().getQueue().addIdleHandler(() -> showToast(message));
            }
        }
    }

    private void onMyRobotClick(QuickAdapter.ListItemModel itemData, int position) {
        if (itemData.getData() instanceof ChatRobotSkill) {
            openAiChat((ChatRobotSkill) itemData.getData());
        }
    }

    /**
     * Returning false makes the idle handler that calls this run only once.
     */
    private boolean showToast(String message) {
        ToastUtils.showText(activity, message);
        return false;
    }

    /**
     * The returned intent may carry the robot id. A positive id has its last use recorded as now,
     * with type 2. The lists then reload after a full server fetch.
     */
    private void onSkillActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent intent = result.getData();
            if (intent != null) {
                long id = intent.getLongExtra("id", 0);
                if (id > 0) {
                    robotRepository.updateLastUse(id, 2, System.currentTimeMillis());
                }
            }
            fetchAllRobots()
                    .thenAccept(this::postRefresh);
        }
    }

    /**
     * The fetched list is ignored, because loadRobots reads local storage again after
     * fetchAllRobots has refreshed it.
     */
    private void postRefresh(List<RobotProfile> robots) {
        handler.post(this::loadRobots);
    }

    private void onRefreshResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            fetchAllRobots()
                    .thenAccept(this::reloadRobots);
        }
    }

    private void reloadRobots(List<RobotProfile> robots) {
        handler.post(this::loadRobots);
    }

    private void setupListeners() {
        binding.linearLayout.setOnClickListener(this::onCreateClick);

        myRobotAdapter.setItemClickListener((itemData, position) -> onListItemClick(itemData, position));

        // The detector is fed from the item touch listener below. On a long press it maps the
        // touched child to its adapter position, opens that item's menu and gives a 50 ms
        // vibration.
        GestureDetector gestureDetector = new GestureDetector(activity,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public void onLongPress(@NonNull MotionEvent e) {
                        View childView = binding.firstList.findChildViewUnder(e.getX(), e.getY());
                        if (childView != null) {
                            longPressing = true;
                            int position = binding.firstList.getChildAdapterPosition(childView);
                            QuickAdapter.ListItemModel itemData = myRobotAdapter.getItemData(position);
                            showItemMenu(childView, itemData, position);
                            if (vibrator != null) {
                                VibrationEffect vibrationEffect = VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE);
                                vibrator.vibrate(vibrationEffect);
                            }
                        }
                    }
                });

        binding.firstList.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {

            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Cancel and up fall through to default, and only clear the flag. Every event
                // except an intercepted move also reaches the gesture detector.
                switch (e.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // swallow the first move after a long press so the list does not scroll
                        if (!longPressing) {
                            break;
                        }
                        // Returning true hands the rest of this gesture to the listener's
                        // onTouchEvent, which this simple listener leaves empty, so the strip does
                        // not scroll while the menu is open.
                        longPressing = false;
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        longPressing = false;
                    case MotionEvent.ACTION_UP:
                        longPressing = false;
                    default:
                    break;
                }

                return gestureDetector.onTouchEvent(e);
            }
        });
    }

    /**
     * A spinner is shown only when the host is a BaseActivity; other hosts get no indicator.
     */
    public void showLoading() {
        Activity act = activity;
        if (act instanceof BaseActivity) {
            ((BaseActivity) act).showLoading();
        }
    }

    public void hideLoading() {
        Activity act = activity;
        if (act instanceof BaseActivity) {
            ((BaseActivity) act).hideLoading();
        }
    }

    /**
     * The return value is always false, so the idle handler is removed after one call.
     */
    private boolean loadOnIdle() {
        if (!needsLoad) {
            return false;
        }
        needsLoad = false;
        loadRobots();
        return false;
    }

    /**
     * With an empty cache, a spinner is shown and a full fetch runs. Rendering is posted to the
     * main thread, and whenComplete hides the spinner on both success and failure. With a
     * non-empty cache, the lists render at once and a background sync may follow.
     */
    private void loadRobots() {
        List<RobotProfile> cachedRobots = robotRepository.listAllRobotsLocal();
        if (cachedRobots == null || cachedRobots.size() == 0) {
            showLoading();
            fetchAllRobots()
                    .thenAccept(this::postApplyRobots)
                    .whenComplete(this::postLoadResult);
        } else {
            renderRobots(cachedRobots);
            syncIfStale();
        }
    }

    private void postApplyRobots(List<RobotProfile> robots) {
        handler.post(() -> {
            applyRobots(robots);
        });
    }

    private void applyRobots(List<RobotProfile> robots) {
        renderRobots(robots);
    }

    /**
     * Example: with a stored time of 0 (never synced), the gap is always above 21,600,000 ms, so a
     * fetch starts. The result is not rendered here. It only updates storage and the sync time,
     * which the next loadRobots shows.
     */
    private void syncIfStale() {
        long lastSyncTime = preferences.getLong("last_sync_robot_list_time", 0L);
        // resync from the server when the local list is older than six hours
        if (System.currentTimeMillis() - lastSyncTime > 6 * 3600L * 1000) {
            fetchAllRobots();
        }
    }

    /**
     * The stages run in order: read the server switch, sync server robots only if it is on, fetch
     * categories, sync the user's robots, then stamp the sync time. Each stage ignores or passes
     * on the previous list, and the final value is always re-read from local storage. A failure in
     * any stage skips the rest, including the timestamp.
     */
    private CompletableFuture<List<RobotProfile>> fetchAllRobots() {
        return robotRepository.fetchAiAssistantSwitch().
                thenCompose(this::loadIfNeeded).
                thenCompose(this::fetchUserRobots).
                thenCompose(this::fetchRecommendedRobots).
                thenApply(this::cacheRobotList);
    }

    /**
     * The timestamp is written only after every stage succeeded, and the returned list comes from
     * local storage rather than from any server response.
     */
    private List<RobotProfile> cacheRobotList(List<RobotProfile> robots) {
        preferences.putLong("last_sync_robot_list_time", System.currentTimeMillis());
        return robotRepository.listAllRobotsLocal();
    }

    private CompletionStage<List<RobotProfile>> fetchRecommendedRobots(List<RobotProfile> robots) {
        return robotRepository.syncUserRobotsFromServer();
    }

    /**
     * The fetched categories are dropped; the incoming list passes through unchanged.
     */
    private CompletionStage<List<RobotProfile>> fetchUserRobots(List<RobotProfile> robots) {
        return robotRepository.fetchCategories().thenApply(categories -> robots);
    }

    /**
     * When the switch is off, the chain continues with a null list and no server robot sync.
     */
    private CompletionStage<List<RobotProfile>> loadIfNeeded(Boolean enabled) {
        if (enabled) {
            return robotRepository.syncRobotsFromServer();
        } else {
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Runs on success too, with a null throwable, in which case only the spinner is hidden.
     */
    private void postLoadResult(Void unused, Throwable throwable) {
        handler.post(() -> {
            showLoadError(throwable);
        });
    }

    /**
     * Stage failures arrive wrapped by the future chain, so the cause is inspected. A
     * ProcessException's own message is shown; any other error shows a fixed fallback message.
     */
    private void showLoadError(Throwable throwable) {
        hideLoading();
        if (throwable != null) {
            if (throwable.getCause() instanceof ProcessException) {
                ToastUtils.showText(activity, throwable.getCause().getMessage());
            } else {
                ToastUtils.showText(activity, "获取数据失败请稍后再试");
            }
        }
    }

    /**
     * Splits the robots into recommended and user robots, fills the strip with the featured robot
     * plus the used or pinned robots, and builds the grouped list for the vertical adapter. Called
     * both from cache and after fetches, on the main thread.
     */
    private void renderRobots(List<RobotProfile> robots) {
        if (robots == null) {
            return ;
        }

        List<RobotProfile> recommendedRobots = newList();
        List<RobotProfile> userRobots = newList();

        // Type 1 is recommended and type 2 is a user robot. Any other type is dropped from both
        // lists.
        for (RobotProfile robotProfile : robots) {
            if (robotProfile.getType() == 1) {
                recommendedRobots.add(robotProfile);
            } else if (robotProfile.getType() == 2) {
                userRobots.add((UserRobot) robotProfile);
            }
        }

        featuredRobot = null;

        // Descending priority, e.g. priorities 3, 9, 5 become 9, 5, 3. This makes the featured
        // pick and each group's order follow priority.
        recommendedRobots.sort(
                (robot1, robot2) -> robot2.getPriority() - robot1.getPriority());

        List<RobotProfile> otherRobots = newList();
        // The strip starts with every user robot. Recommended robots are added in the loop below
        // only if they have a use record.
        List<RobotProfile> myRobotsAndUserRobots = newArrayList(userRobots);

        // Only records with a positive last use time or a sticky flag are kept, keyed by robot id.
        Map<Long, RobotUseData> recommendedRobotUseData = new ArrayMap<>();
        robotRepository
                .listRobotUseData()
                .forEach(robotUseData -> putIfRecentlyUsed(recommendedRobotUseData, robotUseData));

        Map<Long, UserRobotUseData> userRobotUseData = new ArrayMap<>();
        robotRepository
                .listUserRobotUseData()
                .forEach(robotUseData -> putIfRecentlyUsedUser(userRobotUseData, robotUseData));

        // Category 1 is left out because it only supplies the featured robot. The rest are sorted
        // by descending weight and set the section order.
        List<RobotCategory> categories = robotRepository.listCategories()
                .stream()
                .filter(RobotManagerFragment::isNotDefaultCategory)
                .sorted(this::compareCategoryWeight)
                .collect(Collectors.toList());

        Set<Integer> categoryIds = categories
                .stream()
                .map(RobotManagerFragment::categoryIdOf)
                .collect(Collectors.toSet());

        Map<Integer, List<RobotProfile>> robotGroups = new ArrayMap<>();

        // Use data decides strip membership regardless of status. Only status 2 robots take part
        // in the featured pick, the category groups and the other section.
        for (RobotProfile robot : recommendedRobots) {
            if (recommendedRobotUseData.containsKey(robot.getId())) {
                myRobotsAndUserRobots.add(robot);
            }
            if (robot.getStatus() != 2) {
                continue;
            }
            // category 1 holds the featured robot: keep the one with the highest priority
            if (robot.getCategory() == 1) {
                if (featuredRobot == null ||
                        robot.getPriority() > featuredRobot.getPriority()) {
                    // Because the list is sorted by descending priority and the test is strict,
                    // the first status 2 robot in category 1 wins ties.
                    featuredRobot = robot;
                }
            } else if (categoryIds.contains(robot.getCategory())) {
                List<RobotProfile> robotList = null;
                if (robotGroups.containsKey(robot.getCategory())) {
                    robotList = robotGroups.get(robot.getCategory());
                }
                if (robotList == null) {
                    robotList = newList();
                    robotGroups.put(robot.getCategory(), robotList);
                }
                robotList.add(robot);
            } else {
                otherRobots.add(robot);
            }
        }

        // Featured robot first, then the rest. attachUseData attaches use data to each robot and
        // drops the featured robot, so it is not listed twice. compareByUse then orders what
        // remains.
        List<RobotProfile> myRobotList = new ArrayList<>();
        if (featuredRobot != null) {
            myRobotList.add(featuredRobot);
        }
        myRobotList.addAll(
                myRobotsAndUserRobots
                        .stream()
                        .filter(robot -> attachUseData(recommendedRobotUseData,
                                userRobotUseData, robot))
                        .sorted(RobotManagerFragment::compareByUse)
                        .collect(Collectors.toList()));
        List<QuickAdapter.ListItemModel> myRobotListModels = toListItemModels(myRobotList);
        myRobotAdapter.setData(myRobotListModels);
        myRobotAdapter.notifyDataSetChanged();

        List<QuickAdapter.ListItemModel> listModels = newList();
        // Each non-empty category becomes a type 1 header keyed by its id, followed by its robots.
        // Categories with no active robots get no header.
        for (RobotCategory category : categories) {
            List<RobotProfile> robotList = robotGroups.get(category.id);
            if (robotList != null && robotList.size() > 0) {
                QuickAdapter.ListItemModel titleModel = new QuickAdapter.ListItemModel(
                        category.id + "",
                        category.name)
                        .setType(1);
                listModels.add(titleModel);
                listModels.addAll(toListItemModels(robotList));
            }
        }
        // The catch-all section keyed "-1" always comes after the weighted categories.
        if (otherRobots.size() > 0) {
            listModels.add(new QuickAdapter.ListItemModel("-1", "其它")
                    .setType(1));
            listModels.addAll(toListItemModels(otherRobots));
        }
        // The first fill sets the data directly; later renders go through updateItems.
        if (listAdapter.getItemCount() == 0) {
            listAdapter.setData(listModels);
            listAdapter.notifyDataSetChanged();
        } else {
            listAdapter.updateItems(listModels);
        }
    }

    /**
     * Descending weight. For weights 10 and 4, the result 4 - 10 = -6 puts the weight-10 category
     * first.
     */
    private int compareCategoryWeight(RobotCategory category1, RobotCategory category2) {
        return category2.weight - category1.weight;
    }

    /**
     * Robots with use data come before those without. Among those with data, sticky robots come
     * first, newer sticky time first. Non-sticky robots follow, newer last use first. Example: A
     * sticky at time 100 and B sticky at 200 give compare(200, 100) = 1, so B comes before A.
     */
    private static int compareByUse(RobotProfile robot1, RobotProfile robot2) {
        RobotUseData2 robotUseData1 = robot1.getRobotUseData();
        RobotUseData2 robotUseData2 = robot2.getRobotUseData();
        if (robotUseData1 == null || robotUseData2 == null) {
            if (robotUseData1 != null) {
                return -1;
            } else if (robotUseData2 != null) {
                return 1;
            } else {
                return 0;
            }
        }

        if (robotUseData1.isNeedSticky() && !robotUseData2.isNeedSticky()) {
            return -1;
        } else if (!robotUseData1.isNeedSticky() && robotUseData2.isNeedSticky()) {
            return 1;
        } else if (robotUseData1.isNeedSticky() && robotUseData2.isNeedSticky()) {
            return Long.compare(robotUseData2.getStickyTime(), robotUseData1.getStickyTime());
        } else {
            return Long.compare(robotUseData2.getLastUseTime(), robotUseData1.getLastUseTime());
        }
    }

    /**
     * Type 1 looks up the recommended map and every other type the user map. A missing entry sets
     * null, which compareByUse sorts last. Data is attached before the featured check, so the
     * featured robot also gets its record.
     */
    private boolean attachUseData(Map<Long, RobotUseData> recommendedRobotUseData,
                                  Map<Long, UserRobotUseData> userRobotUseData,
                                  RobotProfile robot) {
        RobotUseData2 robotUseData;
        if (robot.getType() == 1) {
            robotUseData = recommendedRobotUseData.get(robot.getId());
        } else {
            robotUseData = userRobotUseData.get(robot.getId());
        }
        robot.setRobotUseData(robotUseData);
        return robot != featuredRobot;
    }

    /**
     * Category 1 is reserved for the featured robot.
     */
    public static boolean isNotDefaultCategory(RobotCategory category) {
        return category.id != 1;
    }

    public static Integer categoryIdOf(RobotCategory category) {
        return category.id;
    }

    /**
     * A record with neither a use time nor a sticky flag does not count as use, so the robot stays
     * out of the strip.
     */
    public static void putIfRecentlyUsed(Map<Long, RobotUseData> map, RobotUseData robotUseData) {
        if (robotUseData.last_use_time > 0 || robotUseData.need_sticky) {
            map.put(robotUseData.id, robotUseData);
        }
    }

    public static void putIfRecentlyUsedUser(Map<Long, UserRobotUseData> map,
                                             UserRobotUseData robotUseData) {
        if (robotUseData.last_use_time > 0 || robotUseData.need_sticky) {
            map.put(robotUseData.id, robotUseData);
        }
    }

    /**
     * Each model wraps a ChatRobotSkill, which the click and menu handlers test for.
     */
    private List<QuickAdapter.ListItemModel> toListItemModels(List<RobotProfile> myRobots) {
        return myRobots.stream().map(this::toListItemModel).collect(Collectors.toList());
    }

    /**
     * The creation screen is launched through skillLauncher, so an OK result from it re-fetches
     * and reloads the lists.
     */
    private void onCreateClick(View view) {
        if (!ensureLoggedIn()) {
            return;
        }
        Intent intent = new Intent(activity, RobotCreateActivity.class);
        skillLauncher.launch(intent);
    }

    private void onListItemClick(QuickAdapter.ListItemModel item, int position) {
        if (item.getData() instanceof ChatRobotSkill) {
            openAiChat((ChatRobotSkill) item.getData());
        }
    }

    /**
     * The popup is created once and reused. The featured recommended robot gets only the shortcut
     * action. Any other robot gets pin or unpin, depending on its stored sticky flag, plus delete.
     */
    private void showItemMenu(View view, QuickAdapter.ListItemModel item, int index) {
        if (popupMenu == null) {
            popupMenu = new PopupListWindow(view.getContext());
        }
        if (!(item.getData() instanceof ChatRobotSkill)) {
            return;
        }
        ChatRobotSkill robot = (ChatRobotSkill) item.getData();
        List<PopupListWindow.PopupItem> items = new ArrayList<>();
        if (robot.getRobotType() == 1 &&
                featuredRobot != null &&
                featuredRobot.getId() == robot.getRobotId()) {
            // The first argument is the action key matched in dispatchSkillAction; the second is
            // the visible label.
            items.add(new PopupListWindow.PopupItem("add_desktop", "添加桌面快捷方式"));
        } else {
            RobotUseData2 robotUseData = robotRepository
                    .findUseRecord(robot.getRobotId(), robot.getRobotType());
            if (robotUseData != null && robotUseData.isNeedSticky()) {
                items.add(new PopupListWindow.PopupItem("unsticky", "取消置顶"));
            } else {
                items.add(new PopupListWindow.PopupItem("sticky", "置顶"));
            }
            items.add(new PopupListWindow.PopupItem("delete", "删除"));
        }
        popupMenu.setItems(items);
        // The listener is replaced on each call, so it captures this robot and its strip position.
        popupMenu.setListener(new PopupListWindow.OnItemSelectListener() {
            @Override
            public void onItemSelected(PopupListWindow.PopupItem item) {
                dispatchSkillAction(item.getTitle(), robot, index);
                popupMenu.dismiss();
            }
        });
        // Builds a copy of the pressed item with white text and the same icon, and places it at
        // the item's screen location. If binding the item view fails, the popup is shown on the
        // item view with a null point.
        Point point = null;
        View popupView = null;
        if (view != null) {
            try {
                RecycleItemMyRobotBinding binding = RecycleItemMyRobotBinding.bind(view);
                RecycleItemMyRobotBinding popupBinding = RecycleItemMyRobotBinding.inflate(getLayoutInflater());
                popupBinding.textView.setText(binding.textView.getText());
                popupBinding.textView.setTextColor(Color.WHITE);
                popupBinding.imageView.setImageDrawable(binding.imageView.getDrawable());
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                point = new Point(location[0], location[1]);
                popupView = popupBinding.getRoot();
            } catch (Exception e) {
                // fall back to anchoring the popup on the item view itself
            }
        }

        popupMenu.showAtGravity(Gravity.BOTTOM,
                popupView != null ? popupView : view, point);
    }

    /**
     * Keys that match no action are ignored.
     */
    private void dispatchSkillAction(String title, ChatRobotSkill robot, int index) {
        if ("delete".equals(title)) {
            deleteSkill(robot, index);
        } else if ("add_desktop".equals(title)) {
            addDesktopShortcut(robot);
        } else if ("sticky".equals(title)) {
            stickSkill(robot, index);
        } else if ("unsticky".equals(title)) {
            unstickSkill(robot, index);
        }
    }

    /**
     * Type 2 robots are deleted through an asynchronous repository call. The strip row is removed
     * on the main thread once it succeeds, and a failure shows a toast. Other types only record a
     * local use entry and lose their row at once. A synchronous exception also posts the failure
     * toast.
     */
    private void deleteSkill(ChatRobotSkill robot, int index) {
        try {
            if (robot.getRobotType() == 2) {
                robotRepository.reportRobotUse(robot.getRobotId())
                        .thenAccept(result -> {
                            removeAfterDelete(index, result);
                        })
                        .exceptionally(this::onDeleteError);
            } else {
                robotRepository.insertUseRecord(robot.getRobotId(), robot.getRobotType());
                List<QuickAdapter.ListItemModel> itemData = myRobotAdapter.getData();
                if (itemData != null) {
                    itemData.remove(index);
                    myRobotAdapter.notifyItemRemoved(index);
                }
            }
        } catch (Exception e) {
            handler.post(this::showDeleteFailed);
        }
    }

    /**
     * Returns null because exceptionally needs a Void result.
     */
    private Void onDeleteError(Throwable throwable) {
        handler.post(this::postDeleteFailed);
        return null;
    }

    private void postDeleteFailed() {
        showDeleteFailed();
    }

    private void showDeleteFailed() {
        ToastUtils.showText(activity, "删除失败");
    }

    /**
     * The Void result carries nothing; only the index is used, on the main thread.
     */
    private void removeAfterDelete(int index, Void result) {
        handler.post(() -> {
            removeItemAt(index);
        });
    }

    private void removeItemAt(int index) {
        List<QuickAdapter.ListItemModel> itemData = myRobotAdapter.getData();
        if (itemData != null) {
            itemData.remove(index);
            myRobotAdapter.notifyItemRemoved(index);
        }
    }

    /**
     * The sticky flag is stored locally, so loadRobots takes the cached path and re-sorts the
     * strip at once. The index is not used.
     */
    private void stickSkill(ChatRobotSkill robot, int index) {
        robotRepository.setRobotSticky(robot.getRobotId(), robot.getRobotType(), true);
        loadRobots();
    }

    private void unstickSkill(ChatRobotSkill robot, int index) {
        robotRepository.setRobotSticky(robot.getRobotId(), robot.getRobotType(), false);
        loadRobots();
    }

    /**
     * Opening needs a logged-in user. The bundle passes the robot id and type to the chat screen,
     * and a primary tracking event fires before the launch and a result event after the launch
     * call returns. Any exception is swallowed, so a failed open does nothing visible.
     */
    private void openAiChat(ChatRobotSkill robot) {
        if (!ensureLoggedIn()) {
            return;
        }

        try {
            Bundle bundle = new Bundle();
            bundle.putLong("id", robot.getRobotId());
            bundle.putInt("robot_type", robot.getRobotType());
            Intent intent = AiChatActivity.createIntent(activity, bundle);
            robot.putEventParam("ai_type", robot.getRobotType()).trackPrimary();
            skillLauncher.launch(intent);
            robot.putResultParam("ai_type", robot.getRobotType()).trackResult();
        } catch (Exception e) {
            // failures to open the chat are ignored
        }
    }

    /**
     * With an empty uid, a login route is built with this page as its source and resolved to a
     * destination class. It is launched through loginLauncher, whose result reloads the lists. The
     * false return makes the caller drop the action, so the user must repeat it after logging in.
     */
    private boolean ensureLoggedIn() {
        if (TextUtils.isEmpty(AccountManager.getUid())) {
            Postcard postcard = Router.getInstance()
                    .build("/user/login")
                    .withString("from_page", this.getTrackerPageName());
            RouteHelper.complete(postcard);
            Intent intent = new Intent(activity, postcard.getDestination());
            intent.putExtras(postcard.getExtras());
            loginLauncher.launch(intent);
            return false;
        }
        return true;
    }

    /**
     * Each skill gets the repository and this page's name as its source.
     */
    private ChatRobotSkill toChatRobotSkill(RobotProfile robotProfile) {
        ChatRobotSkill robot = ChatRobotSkill.fromRobot(robotProfile);
        robot.setRobotRepository(robotRepository);
        robot.setSourcePage(getTrackerPageName());
        return robot;
    }

    /**
     * Robot rows are type 2 models keyed by the robot id, unlike the type 1 headers.
     */
    private QuickAdapter.ListItemModel toListItemModel(RobotProfile robotProfile) {
        QuickAdapter.ListItemModel listItemModel = new QuickAdapter.ListItemModel(
                robotProfile.getId() + "",
                robotProfile.getName())
                .setType(2);
        listItemModel.setData(toChatRobotSkill(robotProfile));
        return listItemModel;
    }

    /**
     * User robots need a login because the current uid goes into the shortcut extras. A stored
     * icon string is decoded as a base64 bitmap when the robot exists locally; otherwise the
     * default resource icon is used. The shortcut carries the robot id and type, and is pinned
     * with the fixed "chat_robot" key and the skill's display text.
     */
    public void addDesktopShortcut(ChatRobotSkill skill) {
        if (skill.getRobotType() == 2) {
            if (!ensureLoggedIn()) {
                return;
            }
        }
        Icon icon = null;
        if (robotRepository.existsRobot(skill.getRobotId(), skill.getRobotType())) {
            String uuid = robotRepository.getRobotIconUuid(skill.getRobotId(), skill.getRobotType());
            icon = Icon.createWithBitmap(BitmapUtils.decodeBase64Bitmap(uuid));
        }
        if (icon == null) {
            icon = Icon.createWithResource(activity, ResourceIds.defaultRobotIcon);
        }
        Bundle extras = new Bundle();
        extras.putLong("robot_id", skill.getRobotId());
        extras.putInt("robot_type", skill.getRobotType());
        if (skill.getRobotType() == 2) {
            extras.putString("uid", AccountManager.getUid());
        }
        ShortcutPinHelper.pinShortcutWithExtras(activity, "chat_robot",
                skill.getDisplayText(), icon, extras);
    }
}
