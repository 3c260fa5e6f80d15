/*
 * There are two values only: the Unity activity, or an ad activity shown over it.
 */
package com.torviria.pulseandroid;

/**
 * The activity that playtime is attributed to.
 */
public enum CurrentTrackTarget {
    UNITY,
    AD
}
