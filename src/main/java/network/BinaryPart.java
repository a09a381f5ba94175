/*
 * Carries a part name and bytes that AuthHttpClient sends as one multipart file part; the fields
 * are set directly.
 */
package network;

public class BinaryPart {
    public String name;
    public byte[] bytes;

    public byte[] getBytes() {
        return bytes;
    }

    public String getName() {
        return name;
    }
}
