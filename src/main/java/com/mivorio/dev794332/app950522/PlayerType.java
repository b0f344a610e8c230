/*
 * Lists the playback kinds; streaming is the only one.
 */
package com.mivorio.dev794332.app950522;

/** How the screens' tracks are played. */
enum PlayerType {
    STREAM
}
