/*
 * Holds the custom permission name that GCMIntentService requires of its broadcast receivers.
 */
package com.talvevel.touchthesky;

public final class Manifest {
    @SuppressWarnings("unused")
    public static final class permission {
        public static final String C2D_MESSAGE="com.talvevel.touchthesky.permission.C2D_MESSAGE";
    }
}
