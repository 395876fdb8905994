// Stand-in for the Google IMA SDK's ad event (com.google.ads.interactivemedia.v3), which no registry
// that this build reaches serves: the type that the video player's listener passes on to the ad code.
package com.google.ads.interactivemedia.v3.api;

/** Something that happened to an ad that the player shows. */
public interface AdEvent {
    enum AdEventType { LOADED, STARTED, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETED, SKIPPED, ALL_ADS_COMPLETED }

    AdEventType getType();

    /** Hears the events of the ads that an {@link AdsLoader} plays. */
    interface AdEventListener {
        void onAdEvent(AdEvent event);
    }
}
