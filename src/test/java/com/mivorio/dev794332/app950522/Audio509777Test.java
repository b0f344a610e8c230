/*
 * Runs the shared AudioScreenTest checks against Audio509777, the screen class passed to super.
 */
package com.mivorio.dev794332.app950522;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio509777Test extends AudioScreenTest<Audio509777> {

    public Audio509777Test() {
        super(Audio509777.class);
    }
}
