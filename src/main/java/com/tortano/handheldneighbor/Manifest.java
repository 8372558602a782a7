/*
 * Declares a single permission name as a string constant for the app's code.
 */
package com.tortano.handheldneighbor;

public final class Manifest {
    public final static class permission {
        public static final String yunzhangshequ = "getui.permission.GetuiService.com.yahlj.yunzhangshequ";
    }
}
