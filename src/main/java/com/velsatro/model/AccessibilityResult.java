package com.velsatro.model;

/**
 * The answer of /tplus/prompt/enable-accessibility/ocr; nothing reads its fields yet.
 */
public class AccessibilityResult {
}
