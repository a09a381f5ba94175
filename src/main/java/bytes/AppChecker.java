package bytes;

/**
 * Told by ClassReader.readMethod of each entry of a method's LocalVariableTable: its name and slot.
 */
public interface AppChecker {
    void visitLocalVariable(String name, int slot);
}
