/*
 * Stand-in for the QBar native decoder's types (not served). ZXing needs no detection model, so the
 * model parameters carry nothing.
 */
package com.tencent.qbar;

public class QbarNative {
    public static class QbarAiModelParam {
    }
}
