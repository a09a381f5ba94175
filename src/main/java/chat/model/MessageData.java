/*
 * One message read from a chat screen: its kind, sender and time, several content parts for text,
 * links and media, a node hash, and whether the user sent it. Most setters return this for
 * chaining. setContentNickName and setContentText return nothing, so they must be called as
 * separate statements rather than inside a chain.
 */
package chat.model;

public class MessageData {
    private String content;
    /**
     * 文本内容
     */
    private String contentDescription;
    private String contentNickName;
    private String contentSize;
    private String contentSource;
    /**
     * msgType 为text时的文字内容
     */
    private String contentText;
    /**
     * 链接内标题
     */
    private String contentTitle;
    private String contentValue;
    /**
     * text,image,imageText,position,self,system
     */
    private String msgType;
    /**
     * Reads 0 when never set; the int is stored as given, with no check that it is unique across
     * messages.
     */
    private int nodeHashCode;
    /**
     * 对方：张三
     * 自己：我
     */
    private String source;
    private String time;
    /**
     * todo 改为与left的关系
     */
    private boolean isSelf;

    public String getContent() {
        return content;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public String getContentNickName() {
        return contentNickName;
    }

    public String getContentSize() {
        return contentSize;
    }

    public String getContentSource() {
        return contentSource;
    }

    public String getContentText() {
        return contentText;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public String getContentValue() {
        return contentValue;
    }

    public String getMsgType() {
        return msgType;
    }

    public int getNodeHashCode() {
        return nodeHashCode;
    }

    public String getSource() {
        return source;
    }

    public String getTime() {
        return time;
    }

    public boolean isSelf() {
        return isSelf;
    }

    public MessageData setContent(String content) {
        this.content = content;
        return this;
    }

    public MessageData setContentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
        return this;
    }

    /**
     * Returns void, unlike most setters here, so it cannot be chained after setMsgType or the
     * others.
     */
    public void setContentNickName(String contentNickName) {
        this.contentNickName = contentNickName;
    }

    public MessageData setContentSize(String contentSize) {
        this.contentSize = contentSize;
        return this;
    }

    public MessageData setContentSource(String contentSource) {
        this.contentSource = contentSource;
        return this;
    }

    /**
     * Also returns void, so set contentText in its own statement, outside any chain.
     */
    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    public MessageData setContentTitle(String contentTitle) {
        this.contentTitle = contentTitle;
        return this;
    }

    public MessageData setContentValue(String contentValue) {
        this.contentValue = contentValue;
        return this;
    }

    /**
     * The type is free text; the values listed on the field are not enforced here.
     */
    public MessageData setMsgType(String msgType) {
        this.msgType = msgType;
        return this;
    }

    public MessageData setNodeHashCode(int nodeHashCode) {
        this.nodeHashCode = nodeHashCode;
        return this;
    }

    /**
     * Writes the isSelf field. A new message counts as not sent by the user because the boolean
     * starts false.
     */
    public MessageData setSelf(boolean self) {
        isSelf = self;
        return this;
    }

    public MessageData setSource(String source) {
        this.source = source;
        return this;
    }

    public MessageData setTime(String time) {
        this.time = time;
        return this;
    }
}
