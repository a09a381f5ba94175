/*
 * Carries the result of a code scan as an entry service: its content, title, source and code type.
 * The title serves as both the service name and the display text, and the content serves as the
 * service id. Tracking reports add the code type and source. All four fields travel through a
 * Parcel after the superclass state.
 */
package pcg.talkbackplus.skill;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import app.entry.Entry;
import app.skill.ServiceType;

@ServiceType(type = 2)
public class ScanSkill extends EntryService {

    public String scanContent;

    public String scanTitle;

    public String scanSource;

    public String codeType;

    /**
     * Creates instances through the Parcel constructor, which must read fields in the order
     * writeToParcel writes them.
     */
    public final static Parcelable.Creator<ScanSkill> CREATOR =
            new Parcelable.Creator<ScanSkill>() {
                @Override
                public ScanSkill createFromParcel(Parcel in) {
                    return new ScanSkill(in);
                }

                @Override
                public ScanSkill[] newArray(int size) {
                    return new ScanSkill[size];
                }
            };

    public ScanSkill(Entry e) {
        super(e);
    }

    /**
     * Reads content, title, source and code type in that order. writeToParcel must keep the same
     * order, or each string lands in the wrong field.
     */
    public ScanSkill(Parcel in) {
        super(in);
        scanContent = in.readString();
        scanTitle = in.readString();
        scanSource = in.readString();
        codeType = in.readString();
    }

    @Override
    public String getSecondaryId() {
        return "02010202";
    }

    /**
     * Returns the scan title, which stays null until setTitle is called; getDisplayText passes it
     * through unchanged.
     */
    @Override
    public String getServiceName() {
        return getTitle();
    }

    @Override
    public String getTrackId() {
        return "02010203";
    }

    @Override
    public String getServiceId() {
        return getContent();
    }

    @Override
    public String getId() {
        return "02010201";
    }

    @Override
    public String getDisplayText() {
        return getServiceName();
    }

    public String getCodeType() {
        return codeType;
    }

    public String getContent() {
        return scanContent;
    }

    public String getTitle() {
        return scanTitle;
    }

    public String getSource() {
        return scanSource;
    }

    /**
     * Each setter returns this, so the four fields can be set in one chained expression.
     */
    public ScanSkill setCodeType(String codeType) {
        this.codeType = codeType;
        return this;
    }

    public ScanSkill setTitle(String scanTitle) {
        this.scanTitle = scanTitle;
        return this;
    }

    public ScanSkill setSource(String source) {
        this.scanSource = source;
        return this;
    }

    public ScanSkill setContent(String scanContent) {
        this.scanContent = scanContent;
        return this;
    }

    @Override
    public void reportTrack(Map<String, Object> m) {
        // A null map is replaced so the code type and source are still reported; both values may
        // themselves be null.
        if (m == null) {
            m = new HashMap<>();
        }
        m.put("code_type", getCodeType());
        m.put("src", getSource());
        super.reportTrack(m);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(scanContent);
        out.writeString(scanTitle);
        out.writeString(scanSource);
        out.writeString(codeType);
    }
}
