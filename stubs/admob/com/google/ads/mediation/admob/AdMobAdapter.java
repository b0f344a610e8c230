// Stand-in for the AdMob SDK's AdMobAdapter (the ad service is not part of this app): the key of AdMob's own request extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
