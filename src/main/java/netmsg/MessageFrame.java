/*
 * Holds a frame's raw bytes with the address it came from and decodes its header fields. Call
 * validate first, because the getters index the header directly and throw on arrays shorter than
 * seven bytes.
 */
package netmsg;

import java.net.SocketAddress;
import java.nio.ByteBuffer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

// Frame layout: 7-byte header (type at 1, command at 2, sequence at 3-4,
// payload length at 5-6) followed by the payload.
public final class MessageFrame {

  public static int version = 1;
  public SocketAddress remoteAddress;
  public byte[] data;
  public Log log = LogFactory.getLog(MessageFrame.class.getName());


  public MessageFrame(SocketAddress remoteAddress, byte[] data) {
    this.remoteAddress = remoteAddress;
    this.data = data;
  }

  public boolean validate() {
    if (remoteAddress == null || data == null || data.length < 7) {
      log.warn("invalid msg");
      return false;
    }
    int command = getCommand();
    if (command != 0 && command != 16 && command != 17
        && command != 0x20) {
      return false;
    }
    int length = getLength();
    // The length is read as unsigned big-endian, so 0x00 0x08 at bytes 5-6 requires exactly 15
    // bytes, and any extra or missing byte fails.
    if (data.length != 7 + length) {
      log.warn("invalid msg length");
      return false;
    }
    // Command 16 carries no payload, 17 exactly eight bytes, and 0x20 at least one.
    if (command == 16 && length != 0) {
      return false;
    }
    if (command == 17 && length != 8) {
      return false;
    }
    if (command == 0x20 && length < 1) {
      return false;
    }
    return true;
  }

  public int getType() {
    return data[1] & 0xFF;
  }

  public int getCommand() {
    return data[2] & 0xFF;
  }

  public int getLength() {
    ByteBuffer b = ByteBuffer.wrap(data, 5, 2);
    return b.getChar();
  }

  public byte[] getData() {
    return data;
  }

  public int getSequence() {
    ByteBuffer b = ByteBuffer.wrap(data, 3, 2);
    // Unlike getLength this is signed, so 0xFF 0xFF gives -1 rather than 65535.
    return b.getShort();
  }

}
