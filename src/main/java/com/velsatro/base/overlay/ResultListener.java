package com.velsatro.base.overlay;

/**
 * Receives the result an overlay set with {@link BaseOverlay#setResult} when it finishes.
 */
public interface ResultListener {
    void onResult(OverlayResult result);
}
