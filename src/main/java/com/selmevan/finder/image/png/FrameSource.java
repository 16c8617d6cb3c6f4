/*
 * Callback that receives a nonzero decode result code and, when one was thrown, its cause.
 */
package com.selmevan.finder.image.png;

public interface FrameSource {
    void onResult(int errorCode, Object error);
}
