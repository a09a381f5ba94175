/*
 * Data holder for one OCR response: an id, a reported word count and the list of recognised words,
 * plus start and end timestamps. The constructor fills only the id, the count and the list.
 */
package com.velsatro.api.ncnn.ocr;

import com.velsatro.ReflectModel;

import java.util.List;

@ReflectModel
public class ChineseOCRResult {
    /**
     * Not set by the constructor, so endTime and startTime stay 0 until their setters run; those
     * two setters return this, so they can be chained after construction.
     */
    private long endTime;
    private long log_id;
    private long startTime;
    /**
     * Stored as given and never derived from words_result, so it can differ from the list's size.
     */
    private int words_result_num;
    private List<ChineseOCRWord> words_result;

    public ChineseOCRResult(long log_id, int words_result_num, List<ChineseOCRWord> words_result) {
        this.log_id = log_id;
        this.words_result_num = words_result_num;
        this.words_result = words_result;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getLog_id() {
        return log_id;
    }

    public long getStartTime() {
        return startTime;
    }

    public List<ChineseOCRWord> getWords_result() {
        return words_result;
    }

    public int getWords_result_num() {
        return words_result_num;
    }

    public ChineseOCRResult setEndTime(long endTime) {
        this.endTime = endTime;
        return this;
    }

    public void setLog_id(long log_id) {
        this.log_id = log_id;
    }

    public ChineseOCRResult setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    public void setWords_result(List<ChineseOCRWord> words_result) {
        this.words_result = words_result;
    }

    public void setWords_result_num(int words_result_num) {
        this.words_result_num = words_result_num;
    }
}
