/* Stand-in for the speech-recognition SDK's engine type (not served); SpeechRecognizer implements it. */
package speech;

public interface SpeechEngine {
    void init();

    void setListener(SpeechListener listener);

    void startListening();

    boolean isListening();

    void stopListening();
}
