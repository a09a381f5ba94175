/*
 * Holds an index span whose start and end default to -1, meaning not set, plus anchor and marker
 * values; length is end minus start.
 */
package pcg.talkbackplus.directive;

import androidx.annotation.NonNull;

public class IndexRange {
    public int startPos = -1;
    public int endPos = -1;
    public int anchor = 0;
    public int marker = 0;

    public int getAnchor() { return this.anchor; }

    public int getEnd() { return this.endPos; }

    public int getLength() { return this.endPos - this.startPos; }

    public int getStart() { return this.startPos; }

    /**
     * True when the other range starts at the same index, starts inside this one, or starts before
     * it and ends past its start; for [2-5], [0-3] overlaps and [5-7] does not.
     */
    public boolean overlaps(IndexRange range) {
        return (range.getStart() < this.getStart() && range.getEnd() > this.getStart()) || (range.getStart() == this.getStart()) || (range.getStart() > this.getStart() && range.getStart() < this.getEnd());
    }

    public void setAnchor(int anchor) { this.anchor = anchor; }

    public void setEnd(int end) { this.endPos = end; }

    public void setStart(int start) { this.startPos = start; }

    @NonNull
    @Override
    public String toString() { return "[" + this.startPos + "-" + this.endPos + "]"; }
}
