// Stand-in for Velocity's com.velocitypowered.api.event.PostOrder.
package com.velocitypowered.api.event;

/** When a handler runs relative to the others for the same event, first to last. */
public enum PostOrder {
    FIRST, EARLY, NORMAL, LATE, LAST
}
