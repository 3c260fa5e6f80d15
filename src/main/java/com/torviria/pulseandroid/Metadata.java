/*
 * There is one static string for the whole process, and it holds null until the game sets it.
 */
package com.torviria.pulseandroid;

/**
 * The metadata set by the game, carried by every payload built afterwards.
 */
public class Metadata {
    public static String value;
}
