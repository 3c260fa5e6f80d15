/*
 * Raise carries no value; the game learns only that the event happened.
 */
package com.torviria.pulseandroid;

/**
 * A callback of the Unity game, which implements it through AndroidJavaProxy and hands it in.
 */
public interface CSharpAction {
    void Raise();
}
