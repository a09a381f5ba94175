package scanner.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import app.api.ApiClient;
import app.skill.AtomicService;
import app.skill.DisplayInfo;
import app.skill.SkillFactory;
import app.util.LocalConfigManager;
import backend.BackendServer;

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

/** Personal AI assistants: create one, open it as a skill. */
@RunWith(RobolectricTestRunner.class)
public class AiChatTest {
    private static final String PHONE = "13800138001";
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = new BackendServer(0, 60_000L, null, null);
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

}
