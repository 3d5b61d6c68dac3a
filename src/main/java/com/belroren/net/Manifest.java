package com.belroren.net;

public final class Manifest {
    /**
     * Permission names as constants, prefixed by the package name com.belroren.net.
     */
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.belroren.net.permission.MIPUSH_RECEIVE";
    }
}
