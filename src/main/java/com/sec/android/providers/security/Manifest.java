/*
 * Holds, as compile-time string constants, the custom permission names and the permission-group
 * name that this package declares in its manifest, so code can check or request them without
 * retyping the strings.
 */
package com.sec.android.providers.security;

/**
 * Convenience class for accessing the permission, permission_group and
 * permission_tree entries in our <code>AndroidManifest.xml</code>.
 */
public final class Manifest {
    public static final class permission {

        public static final String READ_POLICIES=
                    "com.sec.permission.READ_POLICIES";

        public static final String WRITE_POLICIES=
                    "com.sec.permission.WRITE_POLICIES";

    }

    public static final class permission_group {

        public static final String SECURITY=
                    "com.sec.permission-group.SECURITY";

    }

}
