/*
 * Integer codes for ad networks; the class is never instantiated.
 */
package com.mivorio.dev794332.app950522;

/** The ad networks a banner or interstitial helper serves. */
final class AdTypes {
    static final int NONE = 0;
    static final int ADMOB = 1;

    private AdTypes() {}
}
