/*
 * Pairs one recognised text string with its ChineseOCRLocation; both are set by the constructor
 * and can be replaced through the plain setters.
 */
package com.velsatro.api.ncnn.ocr;

import com.velsatro.ReflectModel;

@ReflectModel
public class ChineseOCRWord {
    private String words;
    private ChineseOCRLocation location;

    public ChineseOCRWord(String words, ChineseOCRLocation location) {
        this.words = words;
        this.location = location;
    }

    public ChineseOCRLocation getLocation() {
        return location;
    }

    public String getWords() {
        return words;
    }

    public void setLocation(ChineseOCRLocation location) {
        this.location = location;
    }

    public void setWords(String words) {
        this.words = words;
    }
}
