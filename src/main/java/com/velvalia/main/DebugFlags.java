package com.velvalia.main;

/**
 * Debug switches of the quad live view.
 */
public class DebugFlags {

    /** Shows the transfer statistics and asks every camera for its main stream. */
    public static boolean verbose = false;
}
