/*
 * Holds custom permission names as string constants inside a nested permission class. Most values
 * start with this package name, which keeps them distinct from other apps' permissions.
 */
package uni.UNI735D67D;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="uni.UNI735D67D.permission.C2D_MESSAGE";
        public static final java.lang.String MESSAGE="uni.UNI735D67D.push.permission.MESSAGE";
        public static final java.lang.String MIPUSH_RECEIVE="uni.UNI735D67D.permission.MIPUSH_RECEIVE";
        public static final java.lang.String PROCESS_PUSH_MSG="uni.UNI735D67D.permission.PROCESS_PUSH_MSG";
        /**
         * Unlike the other constants, this value puts the package name at the end rather than the
         * start.
         */
        public static final java.lang.String UNI735D67D="getui.permission.GetuiService.uni.UNI735D67D";
    }
}
