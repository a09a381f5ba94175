/*
 * Progress callbacks for a running skill (start, speech and text, typed results, failure with a
 * code, completion, cancellation, finish and stop), all no-ops by default, plus inherited playback
 * events.
 */
package app.skill;

import app.automation.PlaybackController;

public interface SkillCallback extends PlaybackController.PlaybackListener {

    default void onStart() {
    }

    default void onComplete() {
    }

    default void onCancel() {
    }

    default void onSpeechResult(String text) {
    }

    default void onText(String text) {
    }

    default void onResult(String type, String value) {
    }

    default void onFailure(int code, String msg) {
    }

    default void onFinish() {
    }

    default void onStop() {
    }

}
