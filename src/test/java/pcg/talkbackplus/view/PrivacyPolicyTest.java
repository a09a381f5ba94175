package pcg.talkbackplus.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import res.R;
import router.Router;

/** The route /about/policy opens the policy page, which loads the policy and records the visit. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {
    @Test
    public void policyRouteShowsThePolicyPage() {
        Router.getInstance().build("/about/policy").navigation(RuntimeEnvironment.getApplication());
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), started.getComponent().getClassName());

        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, started).setup().stop().get();
        WebView web = policy.findViewById(R.id.web_view);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("privacy_policy"));
        assertEquals("user_policy", androidx.preference.PreferenceManager.getDefaultSharedPreferences(policy)
                .getString("page_source", ""));
    }
}
