package com.bumptech.glide.t.l;

/**
 * Tracks whether a pooled object has been released back to its pool.
 */
public class StateVerifier {
  private volatile boolean isReleased;

  void setRecycled(boolean isRecycled) {
    this.isReleased = isRecycled;
  }
}
