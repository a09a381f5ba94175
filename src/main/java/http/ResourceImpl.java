/*
 * Message whose resource string starts as "*" and whose setter rejects null with an
 * IllegalArgumentException.
 */
package http;

public class ResourceImpl extends MessageImpl implements MutableResource {
    public String resource="*";

    @Override
    public String getResource(){
        return this.resource;
    }

    @Override
    public void setResource(String resource){
        if(resource==null){
            throw new IllegalArgumentException("http resource descriptor must not be null");
        }
        this.resource=resource;
    }
}
