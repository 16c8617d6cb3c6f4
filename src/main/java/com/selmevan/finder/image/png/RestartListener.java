/*
 * Callback for when the player thread finishes a sequence, receiving its final playback flags.
 */
package com.selmevan.finder.image.png;

// 帧序列播放完毕后回调外部
public interface RestartListener {
    void onDone(boolean keepFrames, boolean fixedDelay, boolean paused);
}
