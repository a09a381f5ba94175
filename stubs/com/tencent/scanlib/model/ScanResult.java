/*
 * Stand-in for the QBar scan kit (not served): one decoded code, its format name and its text.
 * The decoding itself is done by ZXing (sdk.scan.core.decoder.QBarAIDecoder, ScanCodeDetectView).
 */
package com.tencent.scanlib.model;

public class ScanResult {
    private final String typeName;
    private final String data;

    public ScanResult(String typeName, String data) {
        this.typeName = typeName;
        this.data = data;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getData() {
        return data;
    }
}
