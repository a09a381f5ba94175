package androidx.lifecycle.runtime;

/**
 * 资源绑定类
 *
 */
public final class R {

    private R() {
    }

    public static final class id {
        public static int view_tree_lifecycle_owner = 2131297968;

        private id() {
        }
    }

}
