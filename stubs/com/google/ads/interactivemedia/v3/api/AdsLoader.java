// Stand-in for the Google IMA SDK's ads loader (com.google.ads.interactivemedia.v3), which no registry
// that this build reaches serves. It does the SDK's part for a preroll in the plainest form: it fetches
// the VAST document of the ad tag and plays its linear ad at once, showing nothing: it requests the
// ad's impression and tracking URLs and tells the listener each event in the order an ad plays. With no
// ad (an empty or unreachable VAST) the break ends at once (ALL_ADS_COMPLETED).
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class AdsLoader {
    private final AdEvent.AdEventListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean released;

    public AdsLoader(AdEvent.AdEventListener listener) {
        this.listener = listener;
    }

    /** Fetches the ad tag's VAST on a thread of its own and plays its ad; events reach the listener on the main thread. */
    public void requestAds(String adTagUrl) {
        new Thread(() -> play(adTagUrl), "ima-ads-loader").start();
    }

    /** No more events reach the listener. */
    public void release() {
        released = true;
    }

    private void play(String adTagUrl) {
        Document vast = fetchVast(adTagUrl);
        if (vast != null && vast.getElementsByTagName("Linear").getLength() > 0) {
            fire(vast, AdEvent.AdEventType.LOADED, null);
            request(vast.getElementsByTagName("Impression"));
            fire(vast, AdEvent.AdEventType.STARTED, "start");
            fire(vast, AdEvent.AdEventType.FIRST_QUARTILE, "firstQuartile");
            fire(vast, AdEvent.AdEventType.MIDPOINT, "midpoint");
            fire(vast, AdEvent.AdEventType.THIRD_QUARTILE, "thirdQuartile");
            fire(vast, AdEvent.AdEventType.COMPLETED, "complete");
        }
        fire(vast, AdEvent.AdEventType.ALL_ADS_COMPLETED, null);
    }

    /** Requests the ad's tracking URLs of [trackingEvent], then tells the listener. */
    private void fire(Document vast, AdEvent.AdEventType type, String trackingEvent) {
        if (released) return;
        if (trackingEvent != null) {
            NodeList tracking = vast.getElementsByTagName("Tracking");
            for (int i = 0; i < tracking.getLength(); i++) {
                Element element = (Element) tracking.item(i);
                if (trackingEvent.equals(element.getAttribute("event"))) get(element.getTextContent().trim());
            }
        }
        AdEvent event = () -> type;
        mainHandler.post(() -> {
            if (!released) listener.onAdEvent(event);
        });
    }

    private void request(NodeList urls) {
        for (int i = 0; i < urls.getLength(); i++) get(urls.item(i).getTextContent().trim());
    }

    private static Document fetchVast(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static void get(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.getResponseCode();
            connection.disconnect();
        } catch (Exception ignored) {
            // a tracking URL that fails is not retried
        }
    }
}
