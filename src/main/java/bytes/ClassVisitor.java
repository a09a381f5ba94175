package bytes;

/**
 * Told by ClassReader.accept of a class file's parts: each runtime-visible annotation's type
 * descriptor and each method, whose local variables go to the visitor it returns (null skips them).
 */
public interface ClassVisitor {
    void visitAnnotation(String descriptor);

    AppChecker visitMethod(int accessFlags, String name, String descriptor);
}
