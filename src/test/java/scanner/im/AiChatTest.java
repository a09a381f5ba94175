package scanner.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.lifecycle.ViewModelProvider;

import app.api.ApiClient;
import app.service.RobotRepository;
import app.skill.AtomicService;
import app.skill.DisplayInfo;
import app.skill.SkillFactory;
import app.util.AccountUtils;
import app.util.LocalConfigManager;
import backend.BackendServer;
import chatdata.ChatMessage;
import chatdata.ChatRepository;

import com.google.gson.JsonParser;
import com.velsatro.model.RobotProfile;
import com.velsatro.model.ServiceInfo2;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/** Personal AI assistants: create one, chat with it (streamed reply), open it as a skill. */
@RunWith(RobolectricTestRunner.class)
public class AiChatTest {
    private static final String PHONE = "13800138001";
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(0, 60_000L,
                JsonParser.parseString("{\"sensitive_words\":[\"lottery\"]}").getAsJsonObject(), null);
        server.start();
        server.pointSettings(RuntimeEnvironment.getApplication());
        ApiClient.getInstance().fetchScannerCheckNo(PHONE).join();
        LocalConfigManager.putString("uid", ApiClient.getInstance().loginPhone(PHONE, server.lastCheckNo(PHONE), "d").join().getUuid());
    }

    @After
    public void tearDown() {
        LocalConfigManager.putString("uid", "");
        server.stop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    @Test
    public void createdRobotIsStoredOnTheServer() throws Exception {
        RobotCreateActivity create = Robolectric.buildActivity(RobotCreateActivity.class).setup().get();
        create.binding.numberInput.setText("Helper");
        create.binding.nameInput.setText("answer briefly");
        create.binding.descriptionText.performClick();
        waitFor(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        long id = shadowOf(create).getResultIntent().getLongExtra("id", -1);
        RobotProfile robot = ApiClient.getInstance().fetchPersonalList().join().getData().get(0);
        assertEquals(id, robot.getId());
        assertEquals("Helper", robot.getName());
    }

    /** Opens the chat with a new assistant, the device online, and sends the question. */
    private AiChatActivity ask(String text) throws Exception {
        long id = Double.valueOf("" + ApiClient.getInstance().addPersonal("{\"ai_assistant_name\":\"Helper\"}").join().getData()).longValue();
        new RobotRepository(RuntimeEnvironment.getApplication()).syncUserRobotsFromServer().join();
        // the device is online
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        // the view-model factory keeps, in a static, the Application of the test that first used it; the
        // chat's ChatDataViewModel would store the fetched word count through that earlier one
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        Bundle extras = new Bundle();
        extras.putLong("id", id);
        extras.putInt("robot_type", 2);
        AiChatActivity chat = Robolectric.buildActivity(AiChatActivity.class,
                AiChatActivity.createIntent(RuntimeEnvironment.getApplication(), extras)).setup().get();
        waitFor(() -> chat.viewModel.isReady());
        ((EditText) chat.binding.inputLayout.inputEdit).setText(text);
        // the send button's repeated-tap guard counts from the last tap let through, in any test
        ReflectionHelpers.setStaticField(AccountUtils.class, "lastClickTime", Long.MIN_VALUE / 2);
        chat.binding.inputLayout.sendButton.performClick();
        return chat;
    }

    @Test
    public void questionShowsTheStreamedReply() throws Exception {
        AiChatActivity chat = ask("is it raining");
        String reply = BackendServer.STAND_IN + "is it raining";
        waitFor(() -> chat.adapter.getItemCount() == 3 && last(chat).getSendState() == 1);
        // the question and, below it, the finished reply, whose row holds the whole stream
        ChatMessage question = chat.adapter.getData().get(1);
        assertEquals("is it raining", question.getContent());
        assertEquals(1, question.getRole());
        ChatMessage answer = last(chat);
        assertEquals(2, answer.getRole());
        assertEquals(reply, new ChatRepository(RuntimeEnvironment.getApplication()).findById(answer.getId()).getContent());
    }

    @Test
    public void aSensitiveWordAfterAnAmpersandIsCheckedToo() throws Exception {
        // another assistant first, so this chat's id (and its stored history) is not the other case's
        ApiClient.getInstance().addPersonal("{\"ai_assistant_name\":\"Other\"}").join();
        AiChatActivity chat = ask("tips & lottery numbers");
        waitFor(() -> "话题有点敏感，咱换个话题吧~".equals(last(chat).getContent()));
        assertEquals("话题有点敏感，咱换个话题吧~", last(chat).getContent());
    }

    @Test
    public void chatRobotSkillOpensTheChatWithItsRobot() {
        // a directive's result: the robot as skill type 14
        ServiceInfo2 info = new ServiceInfo2().setServiceType(14).setServiceId("42").setServiceName("Helper");
        info.getExtras().putInt("robot_type", 2);
        AtomicService skill = SkillFactory.getInstance().createSkillFromInfo(info);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ((DisplayInfo) skill).perform(host, null);
        Intent chat = shadowOf(host).getNextStartedActivity();
        assertEquals(AiChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(42L, chat.getLongExtra("id", 0));
        assertEquals(2, chat.getIntExtra("robot_type", 0));
    }

    private static ChatMessage last(AiChatActivity chat) {
        return chat.adapter.getData().get(chat.adapter.getData().size() - 1);
    }
}
