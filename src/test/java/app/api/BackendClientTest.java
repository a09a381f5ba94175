package app.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import app.chat2.ChatSocketClient;
import app.exception.ApiException;
import app.service.ClipboardRuleService;
import app.service.ConfigStore;
import app.service.DistributeService;
import app.service.FileUploader;
import app.service.RobotRepository;
import app.util.LocalConfigManager;

import backend.BackendServer;

import chat.model.ConfigData;
import chat.model.MessageData;
import chat.model.SuggestData;
import chat.model.UIData;

import network.LogUploader;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velsatro.model.ApiResponse;
import com.velsatro.model.FlowItem;
import com.velsatro.model.InstructionDto;
import com.velsatro.model.PageResult;
import com.velsatro.model.RobotProfile;
import com.velsatro.model.ServiceDirective;
import com.velsatro.model.UserInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.sse.EventSource;
import okhttp3.sse.EventSourceListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's clients against the backend stand-in (stubs/server), with the settings pointed at it
 * the way a run points them: the server_config preferences that ConfigStore reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the clients need none of the app's start
public class BackendClientTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application context;
    private BackendServer server;
    private ApiClient api;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        JsonObject data = JsonParser.parseString("{\"scan_rules\":[{\"url\":\"https://shop\\\\.example/.*\","
                + "\"rule_id\":\"r1\",\"function\":\"open_shop\"}],"
                + "\"clipboard\":[{\"id\":4,\"label\":\"express number\",\"match_pattern\":\"SF\\\\d+\",\"status\":2,\"config_ids\":[]}],"
                + "\"distribute\":[{\"id\":9,\"name\":\"pay\",\"skillname\":\"Pay code\",\"type\":1,\"status\":2}]}")
                .getAsJsonObject();
        File apks = tmp.newFolder("apk");
        Files.write(new File(apks, "3.3.1.apk").toPath(), new byte[]{1});
        Files.write(new File(apks, "3.10.0.apk").toPath(), "new build".getBytes(StandardCharsets.UTF_8));
        server = start(60_000L, data, apks);
    }

    private BackendServer start(long tokenTtl, JsonObject data, File apks) throws Exception {
        BackendServer started = new BackendServer(0, tokenTtl, data, apks);
        started.start();
        LocalConfigManager.init(context);
        ApiClient.initialize(context, new ConfigStore(context).getServerUrl(), null); // as the start does
        ScannerApiClient.init(context);
        started.pointSettings(context);
        api = ApiClient.getInstance();
        assertEquals(started.url(), api.getBaseUrl());
        return started;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static <T> T await(CompletableFuture<T> future) throws Exception {
        return future.get(10, TimeUnit.SECONDS);
    }

    private static ApiException failure(CompletableFuture<?> future) throws Exception {
        try {
            await(future);
        } catch (ExecutionException e) {
            return (ApiException) e.getCause();
        }
        fail("the call should end in the error path");
        return null;
    }

    /** The sign-in the login screen runs: a check number sent to the phone, then the phone login. */
    private void signIn(String phone) throws Exception {
        await(api.fetchScannerCheckNo(phone));
        await(api.loginPhone(phone, server.lastCheckNo(phone), "device-1"));
    }

    @Test
    public void phoneSignInGivesATokenAndTheAccountKeepsWhatWasStored() throws Exception {
        signIn("13800000001");
        assertFalse(LocalConfigManager.getString("auth_token", "").isEmpty());
        await(api.updateAccount("Ann", UserInfo.GENDER_FEMALE, "hello"));
        UserInfo me = await(api.fetchAccount());
        assertEquals("Ann", me.getName());
        assertEquals("13800000001", me.getPhone());
        assertEquals(UserInfo.GENDER_FEMALE, me.getSex());
    }

    @Test
    public void aWrongCheckNumberOrAnExpiredTokenEndsInTheClientsErrorPath() throws Exception {
        await(api.fetchScannerCheckNo("13800000002"));
        String wrong = server.lastCheckNo("13800000002").equals("000000") ? "111111" : "000000";
        ApiException refused = failure(api.loginPhone("13800000002", wrong, "device-1"));
        assertEquals(400, refused.getCode());
        assertEquals("验证码错误", refused.getMessage());

        server.stop();
        server = start(300L, null, null);
        signIn("13800000003");
        Thread.sleep(500);
        ApiException expired = failure(api.fetchAccount());
        assertEquals(401, expired.getCode());
        assertEquals("用户未登录", expired.getMessage());
    }

    @Test
    public void passwordSignInChecksTheRegisteredPassword() throws Exception {
        assertTrue(await(api.register("ann", "secret", "ann@example.org", "Ann")));
        await(api.login("ann", "secret"));
        assertEquals("Ann", await(api.fetchAccount()).getName());
        assertEquals(401, failure(api.login("ann", "wrong")).getCode());
    }

    @Test
    public void aPublishedProcessIsListedFetchedCollectedAndSharedByCode() throws Exception {
        signIn("13800000004");
        File data = tmp.newFile("process.dat");
        Files.write(data.toPath(), "steps".getBytes(StandardCharsets.UTF_8));
        Map<String, Object> params = new HashMap<>();
        params.put("name", "Morning news");
        params.put("description", "opens the news");
        params.put("keyWord", "news");
        params.put("publicType", 1);
        params.put("file", data);
        Response published = await(api.postMultipart("/market/publish", params, null));
        long id = Long.parseLong(published.body().string());

        PageResult<FlowItem> page = await(api.fetchProcessList("news", new PageResult.PageRequest(), null, 0, true));
        assertEquals(1, page.data.size());
        assertEquals(id, page.data.get(0).getId());
        assertEquals(1, page.pageInfo.total);
        assertEquals("Morning news", await(api.fetchProcessInfo(id)).getName());
        assertArrayEquals("steps".getBytes(StandardCharsets.UTF_8),
                Files.readAllBytes(await(api.fetchProcessData(id, tmp.newFile("down.dat"))).toPath()));

        assertTrue(await(api.collectProcess(id)));
        PageResult<FlowItem> collected = await(api.fetchCollectList(new PageResult.PageRequest(), null));
        assertEquals(id, collected.data.get(0).getId());
        assertEquals(1, collected.data.get(0).getTagType()); // collect_num

        String code = await(api.get3("/market/share-market-process?process_id=" + id)).body().string();
        assertEquals(id, await(api.fetchShareCode(code)).result.get(0).getId());
    }

    @Test
    public void directivesAreAddedListedAndDeleted() throws Exception {
        signIn("13800000005");
        ServiceDirective directive = new Gson().fromJson("{\"key\":\"k1\",\"service_name\":\"Open camera\","
                + "\"service_type\":3,\"names\":[{\"name\":\"camera\",\"weight\":2}]}", ServiceDirective.class);
        assertEquals(200, await(api.addInstruction(directive)).getCode());
        List<InstructionDto> list = await(api.fetchInstructionList()).getData();
        assertEquals("k1", list.get(0).getKey());
        assertEquals("Open camera", list.get(0).getServiceName());
        assertEquals("camera", list.get(0).getNames().get(0).getName());
        await(api.deleteInstruction(directive));
        assertTrue(await(api.fetchInstructionList()).getData().isEmpty());
    }

    @Test
    public void personalAssistantsAreStoredAndSyncedToTheDevice() throws Exception {
        signIn("13800000006");
        ApiResponse added = await(api.addPersonal("{\"ai_assistant_name\":\"Chef\",\"ai_assistant_prompt\":\"cook\"}"));
        long id = ((Number) added.getData()).longValue();
        RobotProfile listed = await(api.fetchPersonalList()).getData().get(0);
        assertEquals("Chef", listed.getName());
        assertEquals(RobotProfile.TYPE_USER, listed.getType());
        assertEquals("cook", await(api.fetchAssistantById(id)).getData().getPrompt());

        // the sync task stores the signed-in user's assistants in the local database
        LocalConfigManager.putString("uid", await(api.fetchAccount()).getUid());
        RobotRepository robots = new RobotRepository(context);
        await(robots.syncUserRobotsFromServer());
        assertEquals("Chef", robots.getRobotInfo(id, RobotProfile.TYPE_USER).getName());
    }

    /** The sync also downloads a personal assistant's portrait, so its icon shows on the device. */
    @Test
    public void syncedPersonalAssistantGetsItsPortrait() throws Exception {
        signIn("13800000016");
        File png = tmp.newFile("chef.png");
        Files.write(png.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        String portrait = await(api.uploadPortrait(png)).getData();
        ApiResponse added = await(api.addPersonal("{\"ai_assistant_name\":\"Chef\",\"portrait_id\":\"" + portrait + "\"}"));
        long id = ((Number) added.getData()).longValue();
        LocalConfigManager.putString("uid", await(api.fetchAccount()).getUid());
        RobotRepository robots = new RobotRepository(context);
        await(robots.syncUserRobotsFromServer());
        long end = System.currentTimeMillis() + 10_000;
        while (robots.getRobotInfo(id, RobotProfile.TYPE_USER).getIcon() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotNull(robots.getRobotInfo(id, RobotProfile.TYPE_USER).getIcon());
    }

    /** A delete the server refuses (the sign-in ran out) ends in the error path, so the robot screen keeps its row. */
    @Test
    public void aRefusedPersonalAssistantDeleteEndsInTheErrorPathAndKeepsTheLocalCopy() throws Exception {
        server.stop();
        server = start(4_000L, null, null);
        signIn("13800000026");
        ApiResponse added = await(api.addPersonal("{\"ai_assistant_name\":\"Chef\"}"));
        long id = ((Number) added.getData()).longValue();
        LocalConfigManager.putString("uid", await(api.fetchAccount()).getUid());
        RobotRepository robots = new RobotRepository(context);
        await(robots.syncUserRobotsFromServer());
        Thread.sleep(4_200);
        assertEquals(401, failure(robots.reportRobotUse(id)).getCode());
        assertEquals("Chef", robots.getRobotInfo(id, RobotProfile.TYPE_USER).getName());
    }

    @Test
    public void theChatStreamAnswersTheSubmittedQuestionAsAStandIn() throws Exception {
        ChatApiClient chat = new ChatApiClient(new ConfigStore(context).getServerUrl());
        ApiResponse submitted = await(chat.submitData("{\"content\":\"what is the weather\"}"));
        List<String> events = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        chat.chatStream((String) submitted.getData(), new EventSourceListener() {
            @Override
            public void onEvent(EventSource source, String id, String type, String data) {
                events.add(data);
            }

            @Override
            public void onClosed(EventSource source) {
                done.countDown();
            }

            @Override
            public void onFailure(EventSource source, Throwable t, Response response) {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("[DONE]", events.remove(events.size() - 1));
        StringBuilder reply = new StringBuilder();
        for (String event : events) reply.append(new Gson().fromJson(event, ApiResponse.class).getMsg());
        assertEquals(BackendServer.STAND_IN + "what is the weather", reply.toString());
    }

    @Test
    public void theChatToolsSocketAnswersTheScreenWithAConfigAndStreamsASuggestion() throws Exception {
        CompletableFuture<ConfigData> config = new CompletableFuture<>();
        StringBuilder suggestion = new StringBuilder();
        CompletableFuture<String> done = new CompletableFuture<>();
        ChatSocketClient socket = new ChatSocketClient(context);
        socket.setListener(new ChatSocketClient.ChatSocketListener() {
            @Override
            public void onConfigReceived(ConfigData data) {
                config.complete(data);
            }

            @Override
            public void onSuggestReceived(SuggestData data, boolean isEnd) {
                suggestion.append(data.getSuggestContent());
                if (isEnd) done.complete(data.getSuggestId() + "|" + suggestion);
            }
        });
        await(socket.connect());
        List<MessageData> messages = new ArrayList<>();
        messages.add(new MessageData().setContent("are you free tonight"));
        await(socket.sendUiAnalysis(new UIData().setMessages(messages)));
        assertFalse(await(config).getTabs().isEmpty());
        socket.sendSuggestRequest(new SuggestData().setSuggestId("s1").setStyle("reply"), "default");
        assertEquals("s1|" + BackendServer.STAND_IN + "reply: are you free tonight", await(done));
        assertFalse(socket.getSessionId().isEmpty());
        socket.disconnect();
    }

    @Test
    public void scannerSettingsAndCodeLookupComeFromTheServer() throws Exception {
        assertEquals(server.url(), await(ScannerApiClient.getInstance().fetchScannerSetting())
                .getServerConfig().getSERVER_URL());
        assertTrue(await(api.scanUrl("https://shop.example/item/7", "device-1")).contains("\"r1\""));
        assertEquals("[]", await(api.scanUrl("https://other.example/", "device-1")));
    }

    @Test
    public void theSyncTasksStoreTheServersClipboardAndDistributeRules() throws Exception {
        ClipboardRuleService clipboard = new ClipboardRuleService(context);
        await(clipboard.fetchRules());
        assertEquals("express number", clipboard.getRule(4).label);
        DistributeService distributes = new DistributeService(context);
        await(distributes.fetchDistributes());
        assertEquals("Pay code", distributes.getDistributeName(9));
    }

    @Test
    public void theUpdateCheckSeesTheNewestPublishedVersion() throws Exception {
        assertEquals("3.10.0", await(api.fetchVersionInfo()).getVer());
    }

    @Test
    public void uploadedLogsAndArchivesAreStored() throws Exception {
        LogApiClient.init(context);
        Map<String, Object> content = new HashMap<>();
        content.put("event", "scan");
        await(LogApiClient.getInstance().uploadLog("serial", "test", 4, 1, 2L, "ScanTracker", "event",
                123L, content));
        JsonObject stored = server.logs().get(0);
        assertEquals("ScanTracker", stored.get("tag").getAsString());
        assertNotNull(stored.get("content"));

        File zip = tmp.newFile("log.zip");
        Files.write(zip.toPath(), "zipped log".getBytes(StandardCharsets.UTF_8));
        LogUploader.init(context, new ConfigStore(context).getLogBaseUrl(), null);
        await(LogUploader.getInstance().uploadZip(zip));
        assertEquals("zipped log", server.logs().get(1).get("file").getAsString());
        await(new FileUploader(context).uploadFile(7, zip));
        assertEquals("7", server.logs().get(2).get("value").getAsString());
    }
}
