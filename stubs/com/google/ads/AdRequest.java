/*
 * Stand-in for the ad SDK's ad request (outside code that can't be had here): it asks for nothing.
 */
package com.google.ads;

public class AdRequest {

    public void setTesting(boolean testing) {
    }
}
