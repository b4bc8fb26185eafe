/*
 * Stand-in for Firebase Remote Config (not served): what getInfo() reports.
 */
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {
    FirebaseRemoteConfigSettings getConfigSettings();
}
