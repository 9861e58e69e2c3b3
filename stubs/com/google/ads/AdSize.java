/*
 * Stand-in for the ad SDK's banner size (outside code that can't be had here).
 */
package com.google.ads;

public class AdSize {

    public static final AdSize BANNER = new AdSize();
}
