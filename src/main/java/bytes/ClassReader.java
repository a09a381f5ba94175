/*
 * Parses a JVM class file held in memory and reports its class annotation types and its methods'
 * local variables to a ClassVisitor. The constructor reads the whole stream, indexes each constant
 * pool entry and records where the access flags start. accept then walks fields, methods and
 * attributes by reading lengths at fixed offsets, and calls readMethod for each method. Strings
 * are decoded on demand through readUTF8, which caches them per pool index and shares one char
 * buffer sized by maxStringLength.
 */
package bytes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("FieldMayBeFinal")
public class ClassReader {
    /**
     * The whole class file; every offset used in this class indexes into it.
     */
    public final byte[] classBytes;
    /**
     * For each constant pool index, holds the offset just past that entry's tag byte. Index 0 and
     * the second slot of long and double entries stay 0.
     */
    public final int[] items;
    public final int accessOffset;
    /**
     * Cache of decoded Utf8 entries per pool index, filled by readUTF8.
     */
    public final String strings[];
    /**
     * Largest 3 + length of any Utf8 entry. Modified UTF-8 never yields more chars than bytes, so
     * a buffer of this size holds any decoded string.
     */
    public final int maxStringLength;

    public ClassReader(InputStream is, boolean readAnnotation) throws IOException {
        this.readAnnotations = readAnnotation;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] tmpBuffer = new byte[1024];
        int nbRead;

        while ((nbRead = is.read(tmpBuffer)) != -1) {
            if (nbRead > 0) {
                baos.write(tmpBuffer, 0, nbRead);
            }
        }
        // Closes the caller's stream once it is fully read.
        is.close();
        classBytes = baos.toByteArray();

        int max = 0;
        // Offset 8 skips the four-byte magic and the two version shorts, so the pool count is read
        // next.
        int u = 8;
        int itemCount = readUnsignedShort(u);
        u += 2;
        items = new int[itemCount];
        strings = new String[itemCount];

        // walk the constant pool, sizing each entry by its tag
        for (int i = 1; i < itemCount; ++i) {
            // The stored offset skips the tag, so a Utf8 entry's length is at items[i] and its
            // bytes start at items[i] + 2.
            items[i] = u + 1;
            int size;
            byte tag = classBytes[u];
            switch (tag) {
                case 1:
                    // A Utf8 entry is the tag, two length bytes and the data; "Code" gives 3 + 4 =
                    // 7.
                    size = 3 + readUnsignedShort(u + 1);
                    if (size > max) {
                        max = size;
                    }
                    break;
                // Tag 15 holds a one-byte kind plus a two-byte index.
                case 15:
                    size = 4;
                    break;
                case 18:
                case 3:
                case 4:
                case 9:
                case 10:
                case 11:
                case 12:
                    size = 5;
                    break;
                case 5:
                case 6:
                    // long and double entries take two slots
                    ++i;
                    size = 9;
                    break;
                // Any other tag is taken as a single two-byte index after the tag.
                default:
                    size = 3;
                    break;
            }
            u += size;
        }
        this.maxStringLength = max;
        // After the pool, u sits on access_flags, which is followed by this_class, super_class,
        // interfaces_count and the interface indexes.
        this.accessOffset = u;
    }

    public final int getFirstAttributeOffset() {
        // Starts at fields_count. The offset is kept two bytes before the current member, so the
        // member's attribute count is read at +8 and each attribute's length at +12. Adding 6 plus
        // that length steps over one attribute, and the final +8 steps over the member's header.
        int offset = accessOffset + 8 + readUnsignedShort(accessOffset + 6) * 2;
        int i;
        for (i = readUnsignedShort(offset); i > 0; i--) {
            for (int j = readUnsignedShort(offset + 8); j > 0; j--) {
                offset += 6 + readInt(offset + 12);
            }
            offset += 8;
        }
        // Moves from two bytes before methods_count onto it. The later +2 likewise lands on the
        // class attributes count, which is the offset returned.
        offset += 2;
        for (i = readUnsignedShort(offset); i > 0; i--) {
            for (int j = readUnsignedShort(offset + 8); j > 0; j--) {
                offset += 6 + readInt(offset + 12);
            }
            offset += 8;
        }
        offset += 2;
        return offset;
    }

    public final int readInt(int index) {
        return ((this.classBytes[index] & 0xFF) << 24)
                | ((this.classBytes[index + 1] & 0xFF) << 16)
                | ((this.classBytes[index + 2] & 0xFF) << 8)
                | (this.classBytes[index + 3] & 0xFF);
    }

    /**
     * index is the offset of a two-byte pool index, not the index itself. buf must be at least
     * maxStringLength long.
     */
    public final String readUTF8(int index, final char[] buf) {
        int offset;
        index = readUnsignedShort(index);
        String result = strings[index];
        if (result != null) {
            return result;
        }
        offset = items[index];
        strings[index] = readUtf8(offset + 2, readUnsignedShort(offset), buf);
        return strings[index];
    }

    public void accept( ClassVisitor classVisitor) {
        int v;

        // One buffer serves all string decoding in this pass.
        char[] charBuffer = new char[maxStringLength];
        int annotationContext = 0;
        if (readAnnotations) {
            // v is kept two bytes behind each attribute, so the name index is at v + 2 and the
            // length at v + 4. For the matched attribute, v + 8 is its num_annotations.
            v = getFirstAttributeOffset();
            int n = readUnsignedShort(v);
            for (; n > 0; n--) {
                if ("RuntimeVisibleAnnotations".equals(readUTF8(v + 2, charBuffer))) {
                    annotationContext = v + 8;
                    break;
                }
                v += 6 + readInt(v + 4);
            }
        }
        v = accessOffset;

        int superClassItem = items[readUnsignedShort(v + 4)];
        int interfaceCount = readUnsignedShort(v + 6);
        // Steps over access, this, super and the interface count, then two bytes per interface,
        // landing on fields_count.
        v += 8;
        for (int i = 0; i < interfaceCount; i++) {
            v += 2;
        }
        int fieldsCountOffset = v;
        v += 2;
        // Position of the first field, used again below to reach the methods.
        int memberOffset = v;
        int j;
        // Here v points at each member's start, so the attribute count is at +6 and each
        // attribute's length at +2, unlike the two-byte lag in getFirstAttributeOffset.
        for (j = readUnsignedShort(fieldsCountOffset); j > 0; j--) {
            int k = readUnsignedShort(v + 6);
            v += 8;
            while (k > 0) {
                v += 6 + readInt(v + 2);
                k--;
            }
        }
        j = readUnsignedShort(v);
        v += 2;
        for (; j > 0; j--) {
            int k = readUnsignedShort(v + 6);
            v += 8;
            while (k > 0) {
                v += 6 + readInt(v + 2);
                k--;
            }
        }
        j = readUnsignedShort(v);
        v += 2;
        for (; j > 0; j--) {
            v += 6 + readInt(v + 2);
        }
        // Each annotation starts with its type descriptor index, so the visitor receives the
        // descriptor string, and skipAnnotation then moves to the next annotation.
        if (annotationContext != 0) {
            j = readUnsignedShort(annotationContext);
            v = annotationContext + 2;
            while (j > 0) {
                classVisitor.visitAnnotation(readUTF8(v, charBuffer));
                v = skipAnnotation(v);
                j--;
            }
        }
        // skip the fields again to reach the methods
        for (j = readUnsignedShort(fieldsCountOffset); j > 0; j--) {
            int k = readUnsignedShort(memberOffset + 6);
            memberOffset += 8;
            while (k > 0) {
                memberOffset += 6 + readInt(memberOffset + 2);
                k--;
            }
        }
        j = readUnsignedShort(memberOffset);
        memberOffset += 2;
        while (j > 0) {
            // readMethod returns the offset after the method it read, which chains this loop.
            memberOffset = readMethod(classVisitor, charBuffer, memberOffset);
            j--;
        }
    }

    /**
     * Finds the method's Code attribute and asks the visitor for an AppChecker. When one is
     * returned and the method has code, it passes the checker each LocalVariableTable entry's name
     * and slot. The offset after the method is returned in every case.
     */
    public final int readMethod( ClassVisitor classVisitor,  char[] charBuffer,int offset) {
        int accessFlags = readUnsignedShort(offset);
        String name = readUTF8(offset + 2, charBuffer);
        String descriptor = readUTF8(offset + 4, charBuffer);
        int nbAttributes = readUnsignedShort(offset + 6);
        int v = offset + 8;
        int codeOffset = 0;
        for (int i = 0; i < nbAttributes; ++i) {
            String attrName = readUTF8(v, charBuffer);
            int attrSize = readInt(v + 2);
            v += 6;
            if (attrName.equals("Code")) {
                codeOffset = v;
            }
            v += attrSize;
        }

        AppChecker mv = classVisitor.visitMethod(accessFlags, name, descriptor);
        // The do-while(false) block lets the early exits break out to the shared return.
        do {
            if (mv == null) {
                break;
            }
            if (codeOffset == 0) {
                break;
            }

            // A Code body starts with max_stack and max_locals, so the code length is at +4 and
            // the bytecode at +8; the bytecode itself is skipped.
            int codeSize = readInt(codeOffset + 4);
            int u = codeOffset + 8;
            int codeEnd = u + codeSize;
            u = codeEnd;
            int excTableLength;
            for (excTableLength = readUnsignedShort(u); excTableLength > 0; --excTableLength) {
                // Each exception table entry is four shorts.
                u += 8;
            }
            u += 2;
            int localVarTableOffset = 0;
            int typeTableOffset = 0;
            nbAttributes = readUnsignedShort(u);
            u += 2;
            for (; nbAttributes > 0; --nbAttributes) {
                String attrName = readUTF8(u, charBuffer);
                int attrSize = readInt(u + 2);
                u += 6;
                if (attrName.equals("LocalVariableTable")) {
                    localVarTableOffset = u;
                } else if (attrName.equals("LocalVariableTypeTable")) {
                    typeTableOffset = u;
                }
                u += attrSize;
            }
            if (localVarTableOffset == 0) {
                break;
            }
            if (typeTableOffset != 0) {
                // Three ints per entry: start pc, slot, and the offset of the signature index,
                // filled from the end of the array.
                int typeTableLength = readUnsignedShort(typeTableOffset) * 3;
                typeTableOffset += 2;
                int[] typeTable = new int[typeTableLength];
                while (typeTableLength > 0) {

                    int slotIndex = readUnsignedShort(typeTableOffset + 8);
                    typeTable[(--typeTableLength)] = typeTableOffset + 6;
                    typeTable[(--typeTableLength)] = slotIndex;

                    int startPc = readUnsignedShort(typeTableOffset);
                    typeTable[(--typeTableLength)] = startPc;

                    // LocalVariableTypeTable entries are ten bytes.
                    typeTableOffset += 10;
                }
            }
            // excTableLength is reused as the local variable count, and codeOffset as each entry's
            // slot.
            excTableLength = readUnsignedShort(localVarTableOffset);

            localVarTableOffset += 2;
            while (excTableLength > 0) {
                // An entry is start_pc, length, name index, descriptor index and slot, so the name
                // is at +4 and the slot at +8.
                codeOffset = readUnsignedShort(localVarTableOffset + 8);
                mv.visitLocalVariable(readUTF8(localVarTableOffset + 4, charBuffer), codeOffset);
                localVarTableOffset += 10;
                excTableLength--;
            }
        } while (false);
        // v was set past all method attributes before the visitor was called.
        return v;
    }


    // v is at an annotation's type index; returns the offset after the annotation.
    private int skipAnnotation(int v) {
        int n = readUnsignedShort(v + 2);
        v += 4;
        for (; n > 0; n--) {
            // Each pair starts with a two-byte element name index, skipped before its value.
            v = skipElementValue(v + 2);
        }
        return v;
    }

    // v is at an element_value's tag; returns the offset after the value.
    private int skipElementValue(int v) {
        // 'e' holds two indexes (five bytes with the tag), '@' holds a nested annotation, and '['
        // holds a count followed by nested values. Every other tag holds one two-byte index.
        switch (classBytes[v] & 0xFF) {
            case 'e':
                return v + 5;
            case '@':
                return skipAnnotation(v + 1);
            case '[': {
                int n = readUnsignedShort(v + 1);
                v += 3;
                for (; n > 0; n--) {
                    v = skipElementValue(v);
                }
                return v;
            }
            default:
                return v + 3;
        }
    }

    // decodes modified UTF-8 from the class bytes
    public final String readUtf8(int i, int len, final char[] buf) {
        int endOffset = i + len;
        byte[] classBuffer = classBytes;
        len = 0;
        int b = 0;
        char optional = '\000';
        // b counts the continuation bytes still due, and optional collects the high bits. For 0xE4
        // 0xB8 0xAD, optional goes 4, then 0x138, and the char is 0x4E2D.
        while (i < endOffset) {
            int item = classBuffer[i++];
            if (b == 1) {
                buf[len++] = (char) (item & 0x3F | optional << 6);
                b = 0;
                continue;
            }
            if (b == 2) {
                optional = (char) (item & 0x3F | optional << 6);
                b = 1;
                continue;
            }
            // Lead bytes are masked to unsigned. Continuation bytes above keep their sign, which
            // the 0x3F mask removes.
            item &= 0xFF;
            if (item < 128) {
                buf[len++] = (char) item;
                continue;
            }
            if (item < 224 && item > 191) {
                b = 1;
                optional = (char) (item & 0x1F);
                continue;
            }
            // Any other lead byte, 0xE0 and above, starts a three-byte sequence keeping its low
            // four bits.
            b = 2;
            optional = (char) (item & 0xF);
        }
        return new String(buf, 0, len);
    }

    public final int readUnsignedShort(int i) {
        // Reads big-endian; an offset past the end throws ArrayIndexOutOfBoundsException.
        return ((this.classBytes[i] & 0xFF) << 8) | (this.classBytes[i + 1] & 0xFF);
    }

    /**
     * Set once in the constructor. When false, accept skips the class annotation search.
     */
    public boolean readAnnotations;
}
