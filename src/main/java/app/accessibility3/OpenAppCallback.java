/*
 * Completion callback for an open-app skill run: it keeps the launch manager and feedback info and
 * vibrates through that manager when the app launch completes.
 */
package app.accessibility3;

import pcg.talkbackplus.FeedbackInfo;

import app.skill.SkillCallback;

public class OpenAppCallback implements SkillCallback {
  public final LaunchManager launchManager;
  public final FeedbackInfo info;

  public OpenAppCallback(LaunchManager launchManager, FeedbackInfo info) {
    this.launchManager = launchManager;
    this.info = info;
  }

  @Override
  public void onComplete() {
    LaunchManager.provideFeedback(launchManager, info);
  }
}
