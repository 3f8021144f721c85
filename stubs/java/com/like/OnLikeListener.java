// Stand-in for LikeButton (com.like): served only by JitPack, which this build does not use.
// Only the members this app calls.
package com.like;

/** Told when the user taps a LikeButton on or off. */
public interface OnLikeListener {
    void liked(LikeButton likeButton);

    void unLiked(LikeButton likeButton);
}
