package com.dalretec.miaodou.sdk.common.util;

public class ProguardChecker {

    /**
     * True when obfuscation has renamed this class.
     */
    public boolean iAmProguarded() {
        return !"ProguardChecker".equals(getClass().getSimpleName());
    }
}
