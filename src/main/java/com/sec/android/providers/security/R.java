package com.sec.android.providers.security;

/**
 * Convenience class to access build-time generated resources.
 */
public final class R {

    public static final class attr {
    }

    public static final class array {

        public static final int unrestricted_packages=0x7f040000;

    }

    public static final class drawable {

        public static final int app_icon=0x7f020000;

    }

    public static final class string {

        public static final int app_label=0x7f030000;

        public static final int permdesc_readPolicies=0x7f030001;

        public static final int permdesc_writePolicies=0x7f030002;

        public static final int permgrouplab_security=0x7f030004;

        public static final int permgroupdesc_security=0x7f030003;

        public static final int permlab_readPolicies=0x7f030005;

        public static final int permlab_writePolicies=0x7f030006;

        public static final int provider_label=0x7f030007;

    }

}
