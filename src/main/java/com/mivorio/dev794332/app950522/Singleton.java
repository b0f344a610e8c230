/*
 * Holds one privately constructed instance, which is created when SingletonHolder.INSTANCE is
 * first read.
 */
package com.mivorio.dev794332.app950522;

public final class Singleton {

    static final class SingletonHolder {
        public static final Singleton INSTANCE = new Singleton();
    }

    private Singleton() {}
}
