package pcg.talkbackplus.shortcut.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.resources.IdRes2;
import app.resources.ResourceIds;
import app.service.AccountManager;
import app.service.ShortcutManager3;
import app.util.LocalConfigManager;
import backend.BackendServer;

import com.velsatro.db.model.CustomShortcut;
import com.velsatro.widget.DialogOverlay;
import com.velsatro.model.FlowItem;
import com.velsatro.model.PageResult;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import market.MarketShortcutListAdapter;
import market.main.MarketSearchActivity;
import market.publish.PublishManageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import router.Router;

/** The market's screens against the backend stand-in: search, detail, author's list, report. */
@RunWith(RobolectricTestRunner.class)
public class MarketScreensTest {
    private BackendServer server;
    private ApiClient api;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new BackendServer(0, 60_000L, null, null);
        server.start();
        server.pointSettings(app);
        api = ApiClient.getInstance();
    }

    @After
    public void tearDown() {
        AccountManager.clearSession();
        server.stop();
    }

    private void signIn(String phone) {
        api.fetchScannerCheckNo(phone).join();
        LocalConfigManager.putString("uid", api.loginPhone(phone, server.lastCheckNo(phone), "d").join().getUuid());
        new AccountManager(app).loadAccount().join();
    }

    private long publish(String name, int publicType) throws Exception {
        File data = File.createTempFile("process", ".dat");
        Files.write(data.toPath(), new byte[]{1});
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        params.put("publicType", publicType);
        params.put("file", data);
        return Long.parseLong(api.postMultipart("/market/publish", params, null).get().body().string());
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private <T extends android.app.Activity> T open(Class<T> type) {
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** A recorded shortcut published from its publish screen, as the custom shortcut screens open it. */
    private long publishThroughPushScreen(String name) throws Exception {
        ShortcutManager3 store = new ShortcutManager3(app);
        CustomShortcut shortcut = new CustomShortcut();
        shortcut.alias = name;
        shortcut.step_count = 2;
        shortcut.shortcut_data = "{\"type\":0,\"graph\":[],\"pageRecordList\":[]}";
        long local = store.insertCustomShortcut(shortcut);
        ShortcutManager3.getShortcutDir(app, local).mkdirs(); // where the recording keeps its pages
        MarketShortcutPushActivity push = Robolectric.buildActivity(MarketShortcutPushActivity.class,
                new Intent(app, MarketShortcutPushActivity.class).putExtra("id", local)).setup().get();
        assertEquals(name, push.binding.nameInput.getText().toString());
        push.binding.textSecondNote.performClick();
        idleUntil(push::isFinishing);
        long id = shadowOf(push).getResultIntent().getLongExtra("process_id", 0);
        assertEquals(id, store.getCustomShortcut(local).process_id);
        return id;
    }

    @Test
    public void publishingALocalShortcutPutsItOnTheMarket() throws Exception {
        signIn("13800000044");
        long id = publishThroughPushScreen("Morning-news");
        assertEquals("Morning-news", api.fetchProcessInfo(id).join().getName());
        assertEquals(2, api.fetchProcessInfo(id).join().getStepCount());
    }

    /** A shortcut whose step count was never stored publishes too (the market record has none to lend). */
    @Test
    public void publishingAShortcutWithoutAStepCountPutsItOnTheMarket() throws Exception {
        signIn("13800000047");
        ShortcutManager3 store = new ShortcutManager3(app);
        CustomShortcut shortcut = new CustomShortcut();
        shortcut.alias = "No-count";
        shortcut.shortcut_data = "{\"type\":0,\"graph\":[],\"pageRecordList\":[]}";
        long local = store.insertCustomShortcut(shortcut);
        ShortcutManager3.getShortcutDir(app, local).mkdirs();
        MarketShortcutPushActivity push = Robolectric.buildActivity(MarketShortcutPushActivity.class,
                new Intent(app, MarketShortcutPushActivity.class).putExtra("id", local)).setup().get();
        push.binding.textSecondNote.performClick();
        idleUntil(push::isFinishing);
        long id = shadowOf(push).getResultIntent().getLongExtra("process_id", 0);
        assertEquals("No-count", api.fetchProcessInfo(id).join().getName());
    }

    @Test
    public void searchListsTheProcessesThatMatch() throws Exception {
        signIn("13800000041");
        publish("Morning news", 1);
        publish("Pay the bill", 1);
        MarketSearchActivity search = Robolectric.buildActivity(MarketSearchActivity.class).setup().get();
        search.searchInput.setText("news");
        search.getToolbar().endContainer.getChildAt(0).performClick();
        RecyclerView list = search.binding.recyclerView;
        idleUntil(() -> list.getAdapter() != null && ((MarketShortcutListAdapter) list.getAdapter()).getLoadedCount() > 0);
        assertEquals(1, ((MarketShortcutListAdapter) list.getAdapter()).getLoadedCount());
    }

    @Test
    public void aNewSearchShowsOnlyItsOwnResults() throws Exception {
        signIn("13800000047");
        publish("Morning news", 1);
        publish("Pay the bill", 1);
        MarketSearchActivity search = Robolectric.buildActivity(MarketSearchActivity.class).setup().get();
        search.searchInput.setText("news");
        search.getToolbar().endContainer.getChildAt(0).performClick();
        search.searchInput.setText("bill"); // searched again before the first results arrive
        search.getToolbar().endContainer.getChildAt(0).performClick();
        MarketShortcutListAdapter adapter = (MarketShortcutListAdapter) search.binding.recyclerView.getAdapter();
        idleUntil(() -> adapter.getLoadedCount() > 0);
        assertEquals(2, adapter.getItemCount()); // the header row and the bill
        assertEquals("Pay the bill", ((FlowItem) adapter.getItemData(1).getData()).getName());
    }

    @Test
    public void detailCollectsAndTurnsTheProcessPrivate() throws Exception {
        signIn("13800000042");
        long id = publishThroughPushScreen("Morning-news");
        Router.getInstance().build("/market/shortcutDetail").withLong("process_id", id).navigation(app);
        MarketShortcutDetailActivity detail = open(MarketShortcutDetailActivity.class);
        idleUntil(() -> detail.shortcut != null);

        detail.binding.layoutSwitch.performClick(); // the star
        idleUntil(() -> detail.binding.iconStart.isSelected());
        PageResult<?> collected = api.fetchCollectList(new PageResult.PageRequest(), null).join();
        assertEquals(1, collected.data.size());

        detail.getToolbar().moreItemsContainer.performClick();
        TextView convert = detail.popupWindow.getContentView().findViewById(ResourceIds.menu_convert);
        assertEquals("转为私密", convert.getText().toString());
        convert.performClick();
        idleUntil(() -> api.fetchProcessInfo(id).join().getSortOrder() == 0);
    }

    /** A published process updated from its detail menu: the update screen's form holds the market record. */
    @Test
    public void detailMenuUpdatesTheProcess() throws Exception {
        signIn("13800000046");
        long id = publishThroughPushScreen("Morning-news");
        Router.getInstance().build("/market/shortcutDetail").withLong("process_id", id).navigation(app);
        MarketShortcutDetailActivity detail = open(MarketShortcutDetailActivity.class);
        idleUntil(() -> detail.shortcut != null);
        detail.getToolbar().moreItemsContainer.performClick();
        detail.popupWindow.getContentView().findViewById(ResourceIds.menu_push).performClick();
        Intent update = shadowOf(detail).getNextStartedActivityForResult().intent;
        MarketShortcutPushActivity push = Robolectric.buildActivity(MarketShortcutPushActivity.class, update).setup().get();
        idleUntil(() -> "Morning-news".equals(push.binding.nameInput.getText().toString()));
        push.binding.nameInput.setText("Evening-news");
        push.binding.textSecondNote.performClick();
        // the update finishes the screen from the network thread; the loading spinner it shows spins on, so the main looper is not idled
        for (int i = 0; i < 100 && !push.isFinishing(); i++) Thread.sleep(50);
        assertEquals("Evening-news", api.fetchProcessInfo(id).join().getName());
    }

    /** The last overlay dialog shown, or null. */
    private static DialogOverlay lastOverlay() {
        return DialogOverlay.overlays.isEmpty() ? null : DialogOverlay.overlays.get(DialogOverlay.overlays.size() - 1).get();
    }

    /** A process file as the app exports it, with one empty recording made by the given version. */
    private static File processArchive(String alias, String rpaVersion) throws Exception {
        File data = File.createTempFile("process", ".dat");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(data))) {
            zip.putNextEntry(new ZipEntry("process_1/database.dat"));
            zip.write(("{\"alias\":\"" + alias + "\",\"rpa_version\":\"" + rpaVersion + "\","
                    + "\"shortcut_data\":\"{\\\"type\\\":0,\\\"graph\\\":[],\\\"pageRecordList\\\":[]}\"}").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return data;
    }

    /** A public process with its file and the device report the publish screen sends. */
    private long publishWithDevice(String name, File data) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("name", name);
        params.put("publicType", 1);
        params.put("file", data);
        params.put("json", "{\"screenSize\":{\"width\":1080,\"height\":1920}}");
        return Long.parseLong(api.postMultipart("/market/publish", params, null).get().body().string());
    }

    /** A process made by a newer major version is refused at download with the required-update dialog. */
    @Test
    public void downloadingAProcessFromANewerMajorVersionAsksForTheAppUpdate() throws Exception {
        signIn("13800000048");
        long id = publishWithDevice("Future", processArchive("Future", "4.0.0"));
        Router.getInstance().build("/market/shortcutDetail").withLong("process_id", id).navigation(app);
        MarketShortcutDetailActivity detail = open(MarketShortcutDetailActivity.class);
        idleUntil(() -> detail.shortcut != null);

        detail.getToolbar().moreItemsContainer.performClick();
        detail.popupWindow.getContentView().findViewById(ResourceIds.menu_copy).performClick();
        idleUntil(() -> lastOverlay() != null && lastOverlay().contentView.getText().toString().startsWith("该流程创建于一个更高版本"));
        idleUntil(() -> ShadowDialog.getLatestDialog() != null); // the "加载失败" toast
        assertEquals(0, new ShortcutManager3(app).findCustomShortcutsByName("Future").size());
    }

    /** Favouring a process made by a newer major version asks for the app update. */
    @Test
    public void favouringAProcessFromANewerMajorVersionAsksForTheAppUpdate() throws Exception {
        signIn("13800000050");
        Map<String, Object> params = new HashMap<>();
        params.put("name", "Future");
        params.put("publicType", 1);
        params.put("file", processArchive("Future", "4.0.0"));
        params.put("json", "{\"rpaVersion\":\"4.0.0\",\"screenSize\":{\"width\":1080,\"height\":1920}}");
        long id = Long.parseLong(api.postMultipart("/market/publish", params, null).get().body().string());
        Router.getInstance().build("/market/shortcutDetail").withLong("process_id", id).navigation(app);
        MarketShortcutDetailActivity detail = open(MarketShortcutDetailActivity.class);
        idleUntil(() -> detail.shortcut != null);

        detail.binding.layoutSwitch.performClick(); // the star
        ShadowLooper.idleMainLooper();
        assertEquals("该流程创建于一个更高版本，需要更新APP到最新版本方可继续。", lastOverlay().contentView.getText().toString());
    }

    /** Overwriting the local copy keeps it when the market file cannot be imported. */
    @Test
    public void aFailedOverwriteKeepsTheLocalCopy() throws Exception {
        signIn("13800000049");
        long id = publishWithDevice("Morning news", processArchive("Morning news", "4.0.0")); // refused at import
        ShortcutManager3 store = new ShortcutManager3(app);
        CustomShortcut copy = new CustomShortcut();
        copy.alias = "Morning-news";
        copy.favor_market_id = id;
        long local = store.insertCustomShortcut(copy);
        File page = new File(ShortcutManager3.getShortcutDir(app, local), "page.dat");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), new byte[]{1});
        Router.getInstance().build("/market/shortcutDetail").withLong("process_id", id).navigation(app);
        MarketShortcutDetailActivity detail = open(MarketShortcutDetailActivity.class);
        idleUntil(() -> detail.shortcut != null);

        detail.getToolbar().moreItemsContainer.performClick();
        detail.popupWindow.getContentView().findViewById(ResourceIds.menu_copy).performClick();
        ShadowLooper.idleMainLooper();
        lastOverlay().subtitleView.performClick(); // 覆盖
        idleUntil(() -> ShadowDialog.getLatestDialog() != null); // the "加载失败" toast
        assertEquals("加载失败", ((TextView) ShadowDialog.getLatestDialog().findViewById(IdRes2.text)).getText().toString());
        assertEquals("Morning-news", store.getCustomShortcut(local).alias);
        assertTrue(page.exists());
    }

    @Test
    public void authorsListShowsTheirPublishedProcesses() throws Exception {
        signIn("13800000043");
        publish("Morning news", 1);
        publish("Pay the bill", 1);
        publish("Diary", 0); // private
        long me = AccountManager.getCurrentAccount().getId();
        Intent intent = new Intent(app, PublishManageActivity.class).putExtra("user_id", me).putExtra("author_name", "Me");
        PublishManageActivity list = Robolectric.buildActivity(PublishManageActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, list.binding.filterGroup.getVisibility()); // own profile
        RecyclerView view = list.binding.recyclerList;
        idleUntil(() -> view.getAdapter() != null && ((MarketShortcutListAdapter) view.getAdapter()).getLoadedCount() == 2);
        list.binding.secondRadio.performClick(); // the other tab: the private one too
        idleUntil(() -> ((MarketShortcutListAdapter) view.getAdapter()).getLoadedCount() == 3);
    }

    private static void tap(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void aDemandNamesAnInstalledAppAndReachesTheServer() throws Exception {
        signIn("13800000045");
        PackageInfo shop = new PackageInfo();
        shop.packageName = "com.example.shop";
        shop.versionName = "2.0";
        shop.applicationInfo = new ApplicationInfo();
        shop.applicationInfo.packageName = shop.packageName;
        shop.applicationInfo.nonLocalizedLabel = "Shop";
        shadowOf(app.getPackageManager()).installPackage(shop);
        Router.getInstance().build("/market/shortcutSubmit").navigation(app);
        MarketSubmitActivity submit = open(MarketSubmitActivity.class);
        submit.binding.urlInput.setText("Daily check-in");
        submit.binding.nameInput.setText("check in every morning");
        submit.binding.keywordInput.setText("Ann");
        submit.binding.searchInput.setText("13800000045");

        submit.binding.actionText.performClick();
        Intent pick = shadowOf(submit).getNextStartedActivityForResult().intent;
        SelectAppListActivity apps = Robolectric.buildActivity(SelectAppListActivity.class, pick).setup().get();
        idleUntil(() -> apps.adapter.getItemCount() > 0);
        int shopAt = 0;
        while (!"Shop".equals(apps.adapter.getItemData(shopAt).label)) shopAt++;
        tap(apps.recyclerView, shopAt);
        assertTrue(apps.isFinishing());
        shadowOf(submit).receiveResult(pick, android.app.Activity.RESULT_OK, shadowOf(apps).getResultIntent());
        assertEquals("APP包名：com.example.shop", submit.binding.descriptionText.getText().toString());

        submit.binding.sourceText.performClick();
        idleUntil(submit::isFinishing);
        com.google.gson.JsonObject demand = server.reports().get(0);
        assertEquals("/market/submit-demand", demand.get("path").getAsString());
        assertEquals("Daily check-in", demand.get("process-desc").getAsString());
        assertTrue(demand.get("app").getAsString().contains("com.example.shop"));
    }

    @Test
    public void reportPicksOneReasonAndCountsTheText() {
        Router.getInstance().build("/market/report").navigation(app);
        MarketReportActivity report = open(MarketReportActivity.class);
        RecyclerView reasons = report.recyclerView;
        tap(reasons, 0);
        tap(reasons, 1);
        assertFalse(report.selectedStates.get(0));
        assertTrue(report.selectedStates.get(1));
        ((EditText) report.findViewById(ResourceIds.reportInput)).setText("wrong steps");
        assertEquals("11/200", report.counterView.getText().toString());
    }
}
