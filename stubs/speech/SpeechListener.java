/* Stand-in for the speech-recognition SDK's listener (not served): listening began; the phrase heard. */
package speech;

public interface SpeechListener {
    void onListening();

    void onResult(String text);
}
