/*
 * Holds an in-memory upload for buildMultipartRequest: name becomes the part's filename and
 * content is sent as the octet-stream body.
 */
package app.api;

public class FilePart {
    public String name;
    public byte[] content;

    public byte[] getContent() {
        return content;
    }

    public String getName() {
        return name;
    }
}
