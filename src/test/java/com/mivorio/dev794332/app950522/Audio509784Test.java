/*
 * Runs the shared AudioScreenTest tests against the Audio509784 screen.
 */
package com.mivorio.dev794332.app950522;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio509784Test extends AudioScreenTest<Audio509784> {

    public Audio509784Test() {
        super(Audio509784.class);
    }
}
