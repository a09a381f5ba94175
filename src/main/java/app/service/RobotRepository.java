/*
 * Keeps a local database of system robots and personal robots in step with a remote API, and
 * serves local lookups, use records, sticky flags and icons. Methods that take a type send type 2
 * to the personal-robot DAOs and any other value to the system-robot DAOs. Remote calls return
 * CompletableFutures from ApiClient, and private helpers chained onto them write rows. After a
 * sync, icon downloads are started but not awaited. A downloaded icon is stored in its row as PNG
 * Base64 with icon_download set true, so later download passes skip that row. Many local methods
 * catch and drop exceptions, so a failed write is not reported to the caller.
 */
package app.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.velsatro.db.model.RobotUseData2;
import com.velsatro.db.model.Robot;
import com.velsatro.db.model.RobotCategory;
import com.velsatro.db.model.RobotUseData;
import com.velsatro.db.model.UserRobot;
import com.velsatro.db.model.UserRobotUseData;
import com.velsatro.model.ApiResponse;
import com.velsatro.model.BasListResult;
import com.velsatro.model.CategoryInfo;
import com.velsatro.model.RobotProfile;

import util.ListUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.stream.Collectors;

import app.api.ApiClient;
import app.db.dao.RobotCategoryDao;
import app.db.dao.RobotDao;
import app.db.dao.RobotUseDataDao;
import app.db.dao.UserRobotDao;
import app.db.dao.UserRobotUseDataDao;
import app.util.BitmapUtils;
import app.util.LocalConfigManager;

import exception.ProcessException;

/**
 * 机器人信息仓库
 */
public class RobotRepository {
    public Context context;

    public RobotDao robotDao;

    public RobotCategoryDao categoryDao;

    public RobotUseDataDao useDao;

    public UserRobotDao userRobotDao;

    public UserRobotUseDataDao userRobotUseDao;

    public RobotRepository(Context context) {
        // Holding the application context rather than the caller's keeps the repository and its
        // DAOs from tying up an Activity's lifetime; all five DAOs are built on this same context.
        this.context = context.getApplicationContext();
        this.robotDao = new RobotDao(this.context);
        this.categoryDao = new RobotCategoryDao(this.context);
        this.useDao = new RobotUseDataDao(this.context);
        this.userRobotDao = new UserRobotDao(this.context);
        this.userRobotUseDao = new UserRobotUseDataDao(this.context);
    }

    /**
     * Both DAO results are returned as RobotUseData2. Type 2 reads personal-robot use data and any
     * other type reads system-robot use data; the value is whatever the DAO returns for the id.
     */
    public RobotUseData2 findUseRecord(long id, int type) {
        if (type == 2) {
            return userRobotUseDao.findById(id);
        }
        return useDao.findById(id);
    }

    public List<RobotUseData> listRobotUseData() {
        // A null result from the DAO becomes an empty list, so callers can iterate without a null
        // check.
        List<RobotUseData> robotUseData = useDao.findAll();
        return robotUseData == null ? ListUtils.newArrayList() : robotUseData;
    }

    /**
     * Only personal robots from userRobotDao are added here; listAllRobotsLocal is the method that
     * also includes system robots.
     */
    public List<RobotProfile> listAllRobots() {
        List<RobotProfile> robots = ListUtils.newArrayList();
        List<UserRobot> userRobots = userRobotDao.getAll();
        if (userRobots != null) robots.addAll(userRobots);
        return robots;
    }

    public List<UserRobotUseData> listUserRobotUseData() {
        List<UserRobotUseData> userRobotUseData = userRobotUseDao.findAll();
        return userRobotUseData == null ? ListUtils.newArrayList() : userRobotUseData;
    }

    /**
     * The answer is whatever hasIcon (type 2) or existsWithIcon (other types) reports for the id.
     */
    public boolean existsRobot(long id, int type) {
        if (type == 2) {
            return userRobotDao.hasIcon(id);
        }
        return robotDao.existsWithIcon(id);
    }

    /**
     * A new record carrying only the id is passed to the replace call. Its other fields therefore
     * hold the new object's defaults rather than any stored values, and any exception is dropped.
     */
    public void insertUseRecord(long id, int type) {
        try {
            if (type == 2) {
                UserRobotUseData userRobotUseData = new UserRobotUseData();
                userRobotUseData.id = id;
                userRobotUseDao.replaceData(userRobotUseData);
            } else {
                RobotUseData robotUseData = new RobotUseData();
                robotUseData.id = id;
                useDao.insertOrReplace(robotUseData);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 设置是否锁定，一直常驻显示
     *
     * @param id          机器人id
     * @param type        类型
     * @param stickyFlags stickyFlags
     */
    public void setRobotSticky(long id, int type, boolean stickyFlags) {
        // This is a read-modify-write, so fields such as last_use_time on an existing record
        // survive. When no record exists, one is created with just the id.
        try {
            if (type == 2) {
                UserRobotUseData data = userRobotUseDao.findById(id);
                if (data == null) {
                    data = new UserRobotUseData();
                    data.id = id;
                }
                // sticky_time is stamped only when turning sticky on. Turning it off keeps the old
                // timestamp but sets need_sticky false.
                if (stickyFlags) {
                    data.sticky_time = System.currentTimeMillis();
                }
                data.need_sticky = stickyFlags;
                userRobotUseDao.replaceData(data);
            } else {
                RobotUseData data = useDao.findById(id);
                if (data == null) {
                    data = new RobotUseData();
                    data.id = id;
                }
                if (stickyFlags) {
                    data.sticky_time = System.currentTimeMillis();
                }
                data.need_sticky = stickyFlags;
                useDao.insertOrReplace(data);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 从服务器加载机器人头像，成功后保存到本地
     *
     * @return 头像
     */
    public CompletableFuture<Bitmap> loadRobotIcon(long id, int type) {
        // The row is read first and the portrait is fetched by its UUID. On success
        // applyUserRobotIcon or applyRobotIcon writes the icon into that same row and passes the
        // bitmap through as the future's value.
        try {
            if (type == 2) {
                UserRobot userRobot = userRobotDao.findById(id);
                return loadIconBitmap(userRobot).thenApply(bitmap -> applyUserRobotIcon(userRobot, bitmap));
            } else {
                Robot robot = robotDao.findById(id);
                return loadIconBitmap(robot).thenApply(bitmap -> applyRobotIcon(robot, bitmap));
            }
        } catch (Exception e) {
            // A synchronous failure, for example a null row making loadIconBitmap throw, is
            // returned as a failed future instead of being thrown, so callers handle every error
            // through the future.
            CompletableFuture<Bitmap> future = new CompletableFuture<>();
            future.completeExceptionally(e);
            return future;
        }
    }

    /**
     * 根据机器人id，
     * 从服务器获取机器人资料并保存到本地，再加载头像
     */
    public CompletableFuture<RobotProfile> fetchRobotWithPortrait(long id, int type) {
        // thenCompose makes the outer future wait until the profile is saved locally and, when it
        // has a portrait, until its icon is loaded.
        return fetchRobotInfo(id, type).thenCompose(robot -> resolveRobotWithPortrait(type, id, robot));
    }

    /**
     * 从服务器获取类别信息并保存到本地
     *
     * @return 当前机器人类别信息
     */
    public CompletableFuture<List<RobotCategory>> fetchCategories() {
        // The future's value is the category list re-read from the local table after replacement,
        // not the raw server list.
        return ApiClient.getInstance().fetchCategoryList().thenApply(result -> syncCategories(result));
    }

    /**
     * 主动从服务器获取并同步所有机器人信息
     */
    public CompletableFuture<List<RobotProfile>> syncRobotsFromServer() {
        // If syncRobots throws, the future fails and the icon step never runs. The icon step
        // returns its input at once without waiting for downloads to finish.
        return ApiClient.getInstance().fetchPersonalAll().thenApply(result -> syncRobots(result))
                .thenApply((data) -> downloadMissingRobotIcons(data));
    }

    /**
     * 同步个人机器人资料（含头像下载）
     */
    public CompletableFuture<List<RobotProfile>> syncUserRobotsFromServer() {
        // With no uid there is no personal list to fetch, so the call completes with an empty list
        // and no network request.
        if (TextUtils.isEmpty(AccountManager.getUid()))
            return CompletableFuture.completedFuture(ListUtils.newArrayList());
        return ApiClient.getInstance().fetchPersonalList().thenApply(result -> syncUserRobots(result))
                .thenApply((data) -> refreshRobotIcons(data));
    }

    /**
     * 更新最后使用时间
     *
     * @param id          机器人id
     * @param type        类型
     * @param lastUseTime 最后使用时间
     */
    public void updateLastUse(long id, int type, long lastUseTime) {
        // When the record is sticky, sticky_time follows the last use. For example, a sticky
        // record with sticky_time 1000 updated with lastUseTime 5000 ends with both fields at
        // 5000.
        try {
            if (type == 2) {
                UserRobotUseData robotUseData = userRobotUseDao.findById(id);
                if (robotUseData == null) {
                    robotUseData = new UserRobotUseData();
                    robotUseData.id = id;
                }
                robotUseData.last_use_time = lastUseTime;
                if (robotUseData.need_sticky) robotUseData.sticky_time = lastUseTime;
                userRobotUseDao.replaceData(robotUseData);
            } else {
                RobotUseData robotUseData = useDao.findById(id);
                if (robotUseData == null) {
                    robotUseData = new RobotUseData();
                    robotUseData.id = id;
                }
                robotUseData.last_use_time = lastUseTime;
                if (robotUseData.need_sticky) robotUseData.sticky_time = lastUseTime;
                useDao.insertOrReplace(robotUseData);
            }
        } catch (Exception e) {
        }
    }

    public CompletableFuture<Boolean> fetchAiAssistantSwitch() {
        // The server value is written to local preferences before it becomes the future's value.
        return ApiClient.getInstance().fetchSwitch().thenApply(resp -> persistAiAssistantSwitch(resp));
    }

    /**
     * 删除个人机器人，服务器删除成功后同步删除本地记录；删除失败时future以异常结束
     *
     * @param id 机器人id
     */
    public CompletableFuture<Void> reportRobotUse(long id) {
        // The id is sent as its decimal string, so 42 becomes "42". touchUserRobot runs only when
        // the API future completes normally.
        return ApiClient.getInstance().deletePersonal(id + "").thenAccept(response -> {
            touchUserRobot(id, response);
        });
    }

    /**
     * 根据头像uuid从服务器获取机器人头像
     */
    public CompletableFuture<Bitmap> loadIconBitmap(RobotProfile robotInfo) {
        // Only the portrait UUID is read from the profile. A null profile throws
        // NullPointerException here, before any future exists.
        return ApiClient.getInstance().fetchPortrait(robotInfo.getPortraitUUID());
    }

    /**
     * 加载所有机器人信息（本地）
     *
     * @return 所有机器人
     */
    public List<RobotProfile> listAllRobotsLocal() {
        // System robots come first, then personal robots. If either read throws, the exception is
        // dropped and whatever was already added is returned; for example, a failure in
        // userRobotDao still yields the system robots.
        List<RobotProfile> robots = ListUtils.newArrayList();
        try {
            List<Robot> robot = robotDao.findAll();
            if (robot != null) robots.addAll(robot);
            List<UserRobot> userRobots = userRobotDao.getAll();
            if (userRobots != null) robots.addAll(userRobots);
        } catch (Exception e) {
        }
        return robots;
    }

    /**
     * 根据id从服务器获取机器人信息
     */
    public CompletableFuture<RobotProfile> fetchRobotInfo(long id, int type) {
        // Type 2 uses fetchAssistantById and other types use fetchAssistantDetail. Either way the
        // payload is cast to RobotProfile, so data of another type fails the future with
        // ClassCastException.
        if (type == 2) {
            return ApiClient.getInstance().fetchAssistantById(id).thenApply(resp -> unwrapUserRobotResult(resp));
        } else {
            return ApiClient.getInstance().fetchAssistantDetail(id).thenApply(resp -> unwrapRobotResult(resp));
        }
    }

    /**
     * This is a local lookup only, with no network call.
     */
    public RobotProfile getRobotInfo(long id, int type) {
        if (type == 2) {
            return userRobotDao.findById(id);
        } else {
            return robotDao.findById(id);
        }
    }

    /**
     * 加载机器人类别信息（本地）
     *
     * @return 当前机器人类别信息
     */
    public List<RobotCategory> listCategories() {
        // A null result from the DAO is replaced by an empty list.
        List<RobotCategory> categoryList = categoryDao.getAllCategories();
        return categoryList == null ? ListUtils.newArrayList() : categoryList;
    }

    public String getRobotIconUuid(long id, int type) {
        if (type == 2) {
            return userRobotDao.getIcon(id);
        } else {
            return robotDao.getIcon(id);
        }
    }

    /**
     * The bitmap is ignored. This only lets resolveRobotWithPortrait complete with the saved
     * profile once the icon load finishes.
     */
    public static RobotProfile withIconResult(RobotProfile robot, Bitmap bitmap) {
        return robot;
    }

    /**
     * Returning null fits the Void signature of exceptionally, so a failed icon download ends as a
     * normal completion.
     */
    public static Void ignoreError(Throwable e) {
        return null;
    }

    public static Boolean persistAiAssistantSwitch(ApiResponse resp) {
        // The cast unboxes the payload. Null data throws NullPointerException and non-Boolean data
        // throws ClassCastException, and either one fails the future before the preference is
        // written.
        boolean flag = (Boolean) resp.getData();
        LocalConfigManager.putBoolean2("preference_ai_assistant_switch", flag);
        return flag;
    }

    private List<RobotCategory> syncCategories(BasListResult<CategoryInfo> resp) {
        // Each CategoryInfo is converted with RobotCategory::fromInfo. The whole set then replaces
        // the stored categories in one call.
        List<RobotCategory> categories = resp.getData().stream().map(RobotCategory::fromInfo)
                .collect(Collectors.toList());
        long result = categoryDao.replaceAllCategories(categories);
        // A negative count counts as failure. The thrown ProcessException fails the future
        // returned by fetchCategories.
        if (result < 0) {
            throw new ProcessException("\u540c\u6b65\u7c7b\u522b\u6570\u636e\u5931\u8d25");
        }
        return listCategories();
    }

    /**
     * 将服务器的机器人列表同步到本地数据库
     *
     * @param result result
     * @return 同步成功返回数据，失败抛出错误
     */
    private List<RobotProfile> syncRobots(BasListResult result) {
        // A three-way diff by id. Cloud ids missing locally are created with type 1, shared ids
        // whose update_time differs are updated, and local ids missing from the cloud get status
        // 1. Example: with local {1,2} and cloud {2 with a new time, 3}, id 3 is created, id 2 is
        // updated and id 1 is marked status 1.
        List<RobotProfile> cloud = result.getData();
        List<Robot> local = robotDao.findAll();
        Map<Long, Robot> localMap = new ArrayMap<>();
        // If two local rows share an id, the later one wins in the map.
        if (local != null) for (Robot robot : local) localMap.put(robot.getId(), robot);
        Map<Long, RobotProfile> cloudMap = new ArrayMap<>();
        List<Robot> createRobots = ListUtils.newList();
        List<Robot> updateRobots = ListUtils.newList();
        for (int i = 0; i < cloud.size(); ++i) {
            try {
                RobotProfile robot = cloud.get(i);
                // Ids of zero or below are never written and are not recorded as present in the
                // cloud. The local pass skips the same ids, so such rows are left as they are.
                if (robot.getId() <= 0) continue;
                cloudMap.put(robot.getId(), robot);
                Robot l = null;
                if (localMap.containsKey(robot.getId())) {
                    l = localMap.get(robot.getId());
                }
                if (l == null) {
                    Robot r = Robot.fromInfo(robot);
                    r.type = 1;
                    createRobots.add(r);
                } else if (l.update_time != robot.getUpdateTime()) {
                    //非空说明当前已存在该数据，则可以更新
                    if (TextUtils.isEmpty(robot.getPortraitUUID())) {
                        // An empty portrait UUID clears icon_uuid and marks the download done, so
                        // no fetch is tried. A different UUID resets icon_download so
                        // downloadMissingRobotIcons fetches the new icon. An unchanged UUID keeps
                        // the current icon state.
                        l.icon_uuid = null;
                        l.icon_download = true;
                    } else if (!robot.getPortraitUUID().equals(l.getPortraitUUID())) {
                        l.icon_uuid = robot.getPortraitUUID();
                        l.icon_download = false;
                    }
                    // System robots copy their status from the cloud, while syncUserRobots sets a
                    // fixed status instead.
                    l.status = robot.getStatus();
                    l.category = robot.getCategory();
                    l.name = robot.getName();
                    l.desc = robot.getDescription();
                    l.priority = robot.getPriority();
                    l.setWakeupWords(robot.getWakeupWords());
                    l.update_time = robot.getUpdateTime();
                    l.tag = robot.getRobotTag();

                    updateRobots.add(l);
                }
            } catch (Exception e) {
                // A profile that throws while being read or converted is skipped, so one bad entry
                // does not abort the whole batch.
                continue;
            }
        }
        if (local != null) {
            for (Robot robot : local) {
                if (robot.getId() <= 0) continue;
                // Local rows missing from the cloud are not deleted. They stay in the table with
                // status 1.
                if (!cloudMap.containsKey(robot.getId())) {
                    robot.status = 1;
                    updateRobots.add(robot);
                }
            }
        }
        // Creations and updates go to the DAO in a single call. A negative result throws, which
        // fails the sync future and skips the icon step.
        long r = robotDao.batchWrite(createRobots, updateRobots);
        if (r < 0) {
            throw new ProcessException("\u540c\u6b65\u5931\u8d25");
        }
        // The cloud list is returned as received, not the stored rows.
        return cloud;
    }

    /**
     * 下载本地缺失的机器人头像并保存到本地
     */
    private List<RobotProfile> downloadMissingRobotIcons(List<RobotProfile> result) {
        try {
            // Rows are re-read after the sync, so the icon_uuid and icon_download values just
            // written decide which icons are fetched. A null list throws in the loop, and that
            // exception is dropped.
            List<Robot> robotList = robotDao.findAll();
            for (Robot robot : robotList) {
                if (!TextUtils.isEmpty(robot.icon_uuid) && !robot.icon_download) {
                    // Each download is started and left running, so the list is returned before
                    // any icon is stored.
                    loadIconBitmap(robot).thenAccept(bitmap -> {
                        saveRobotIcon(robot, bitmap);
                    }).exceptionally(e -> {
                        // Failures end here as normal completions, and the row keeps icon_download
                        // false.
                        return logRobotIconFailure(robot, e);
                    });
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 将服务器的个人机器人列表同步到本地数据库
     */
    private List<RobotProfile> syncUserRobots(BasListResult result) {
        // Uses the same diff as syncRobots, applied to personal robots. New rows get type 2,
        // updated rows also copy temperature and prompt, and the results go through upsertAll.
        List<RobotProfile> cloud = result.getData();
        // 读取本地
        List<UserRobot> local = userRobotDao.getAll();
        Map<Long, UserRobot> localMap = new ArrayMap<>();
        if (local != null) for (UserRobot robot : local) localMap.put(robot.getId(), robot);
        // 遍历云端
        Map<Long, RobotProfile> cloudMap = new ArrayMap<>();
        List<UserRobot> createRobots = ListUtils.newList();
        List<UserRobot> updateRobots = ListUtils.newList();
        for (int i = 0; i < cloud.size(); ++i) {
            try {
                RobotProfile robot = cloud.get(i);
                if (robot.getId() <= 0) continue;
                cloudMap.put(robot.getId(), robot);
                UserRobot r = null;
                if (localMap.containsKey(robot.getId())) {
                    r = localMap.get(robot.getId());
                }
                if (r == null) {
                    UserRobot l = UserRobot.fromRobotInfo(robot);
                    l.type = 2;
                    createRobots.add(l);
                } else if (r.update_time != robot.getUpdateTime()) {
                    //非空说明当前已存在该数据，则可以更新
                    if (TextUtils.isEmpty(robot.getPortraitUUID())) {
                        r.icon_uuid = null;
                        r.icon_download = true;
                    } else if (!robot.getPortraitUUID().equals(r.getPortraitUUID())) {
                        r.icon_uuid = robot.getPortraitUUID();
                        r.icon_download = false;
                    }
                    // Updated personal rows always get status 2 whatever the cloud sends, and
                    // personal rows missing from the cloud get status 1.
                    r.status = 2;
                    r.category = robot.getCategory();
                    r.name = robot.getName();
                    r.desc = robot.getDescription();
                    r.priority = robot.getPriority();
                    r.setWakeupWords(robot.getWakeupWords());
                    r.update_time = robot.getUpdateTime();
                    r.temperature = robot.getTemperature();
                    r.prompt = robot.getPrompt();
                    r.tag = robot.getRobotTag();

                    updateRobots.add(r);
                }
            } catch (Exception e) {
                continue;
            }
        }
        if (local != null) {
            for (UserRobot robot : local) {
                if (robot.getId() <= 0) continue;
                if (!cloudMap.containsKey(robot.getId())) {
                    robot.status = 1;
                    updateRobots.add(robot);
                }
            }
        }
        // A negative result throws ProcessException, which fails the sync future before
        // refreshRobotIcons runs.
        long r = userRobotDao.upsertAll(createRobots, updateRobots);
        if (r < 0) {
            throw new ProcessException("\u540c\u6b65\u5931\u8d25");
        }
        return cloud;
    }

    private List<RobotProfile> refreshRobotIcons(List<RobotProfile> result) {
        // Follows the pattern of downloadMissingRobotIcons for personal robots. Each download is
        // started but not awaited, icons are written through applyUserRobotIcon, and failures are
        // dropped through ignoreError.
        try {
            List<UserRobot> robotList = userRobotDao.getAll();
            for (UserRobot robot : robotList) {
                if (!TextUtils.isEmpty(robot.icon_uuid) && !robot.icon_download) {
                    loadIconBitmap(robot).thenAccept(bitmap -> {
                        applyUserRobotIcon(robot, bitmap);
                    }).exceptionally(e -> {
                        return ignoreError(e);
                    });
                }
            }
        } catch (Exception e ) {
        }
        return result;
    }

    private void saveRobotIcon(Robot robot, Bitmap bitmap) {
        // A null bitmap leaves the row untouched, so icon_download stays false and the next
        // download pass tries again.
        if (bitmap != null) {
            robot.icon = BitmapUtils.encodePngBase64(bitmap);
            robot.icon_download = true;
            robotDao.updateRobot(robot);
        }
    }

    private void storeRobotIcon(Robot robot, Bitmap bitmap) {
        if (bitmap != null) {
            robot.icon = BitmapUtils.encodePngBase64(bitmap);
            robot.icon_download = true;
            robotDao.updateRobot(robot);
        }
    }

    /**
     * Returns null so a failed download ends as a normal completion inside exceptionally.
     */
    public static Void logRobotIconFailure(Robot robot, Throwable e) {
        StringBuilder msg = new StringBuilder();
        msg.append("update icon fail: ").append(robot);
        return null;
    }

    public static Void logRefreshIconFailure(Robot robot, Throwable e) {
        StringBuilder msg = new StringBuilder();
        msg.append("update icon fail: ").append(robot);
        return null;
    }

    public static RobotProfile unwrapUserRobotResult(ApiResponse resp) {
        // The payload is cast directly, so data of another type throws ClassCastException inside
        // thenApply and fails the future.
        return (RobotProfile) resp.getData();
    }

    public static RobotProfile unwrapRobotResult(ApiResponse resp) {
        return (RobotProfile) resp.getData();
    }

    private Bitmap applyUserRobotIcon(UserRobot robot, Bitmap bitmap) {
        // The bitmap is returned unchanged so it can be the value of loadRobotIcon's future. A
        // null bitmap skips the database write.
        if (bitmap != null) {
            robot.icon = BitmapUtils.encodePngBase64(bitmap);
            robot.icon_download = true;
            userRobotDao.update(robot);
        }
        return bitmap;
    }

    private Bitmap applyRobotIcon(Robot robot, Bitmap bitmap) {
        // Same as applyUserRobotIcon, but written through robotDao.updateRobot.
        if (bitmap != null) {
            robot.icon = BitmapUtils.encodePngBase64(bitmap);
            robot.icon_download = true;
            robotDao.updateRobot(robot);
        }
        return bitmap;
    }

    private void touchUserRobot(long id, ApiResponse response) {
        // The response is not read; only the local personal-robot row is removed.
        userRobotDao.deleteById(id);
    }

    /**
     * The fetched profile is written as a fresh row through replace, which may trigger a category
     * refresh, and its icon is then loaded. A null profile or a negative write result returns null
     * in place of a stage.
     */
    private CompletionStage<RobotProfile> resolveRobotWithPortrait(int type, long id, RobotProfile robot) {
        if (robot == null) {
            return null;
        }

        // 资料落库
        int category = robot.getCategory();
        RobotProfile saved;
        if (type == 2) {
            UserRobot userRobot = UserRobot.fromRobotInfo(robot);
            // icon_download starts false so the stored row counts as lacking an icon until
            // loadRobotIcon writes one.
            userRobot.icon_download = false;
            saved = userRobot;
            long upsert = userRobotDao.replace(userRobot);
            if (upsert < 0L) {
                return null;
            }
        } else {
            Robot r = Robot.fromInfo(robot);
            r.icon_download = false;
            saved = r;
            long upsert = robotDao.replaceRobot(r);
            if (upsert < 0L) {
                return null;
            }
        }

        // 本地缺少该类别时重新同步类别
        RobotCategory storedCategory = categoryDao.getCategory(category);
        // Categories of zero or below never trigger a refresh. fetchCategories is started but not
        // awaited, and its result is not used.
        if (storedCategory == null && category > 0) {
            fetchCategories();
        }

        // 无头像 UUID 直接返回
        if (TextUtils.isEmpty(robot.getPortraitUUID())) {
            // With no portrait, the future completes at once with the saved profile and no network
            // request is made.
            return CompletableFuture.completedFuture(saved);
        }

        RobotProfile finalSaved = saved;
        // loadRobotIcon re-reads the row just written by id, downloads the icon and stores it. The
        // value of the chain is the saved profile, not the bitmap.
        return loadRobotIcon(id, type)
                .thenApply(bitmap -> withIconResult(finalSaved, bitmap));
    }
}
