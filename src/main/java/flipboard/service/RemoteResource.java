/*
 * Keeps a local copy of one named remote file, fetching it through the resource client when it is
 * missing or stale and handing its bytes to registered listeners. fetchIfNeeded checks the refresh
 * policy and the file's age, then sends a conditional request with the cached ETag and
 * Last-Modified values. saveResponse writes a 200 body to a side file, renames it into place and
 * records the new validators in preferences; only then are listeners fed and readyNotifier fired.
 * The ready flag is shared state, changed through setReady under this object's monitor so
 * waitUntilReady can wake. Failed fetches schedule a one-shot retry on the shared timer, and a
 * corrupt local read deletes the file and retries.
 */
package flipboard.service;

import android.content.SharedPreferences;
import android.text.format.DateUtils;
import android.util.Pair;

import flipboard.util.FlipLog;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.functions.Predicate;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import okhttp3.Headers;
import okhttp3.ResponseBody;

import okio.Okio;
import okio.Sink;

import rest.HttpResult;

import rxutil.LoggingSingleObserver;
import rxutil.MessageRelay;

public class RemoteResource {
    static final FlipLog LOG = FlipboardManager.getInstance().getLog();

    /**
     * Maps resource names to asset paths packaged with the app; readLocalBytes falls back to these
     * when nothing has been downloaded, and initFile counts a bundled name as ready from the
     * start.
     */
    private static final Map<String,String> bundledFiles = new androidx.collection.ArrayMap<>();
    static {
        bundledFiles.put("config.json", "config/config.json");
        bundledFiles.put("dynamicStrings.json", "config/dynamicStrings.json");
        bundledFiles.put("services.json", "config/services.json");
        bundledFiles.put("briefing-category-map-v2.json", "briefing-category-map.json");
    }

    /**
     * onData gets the whole file as bytes; an IOException it throws is taken as a corrupt local
     * copy, which is then deleted and refetched.
     */
    public interface Listener {
        void onData(String name, byte[] data, boolean isCachedVersion) throws IOException;
        void onError(String s);
    }

    final String name;
    private File file;
    /**
     * True once a downloaded or bundled copy can be read; written only through setReady so waiters
     * in waitUntilReady are woken, but read elsewhere without the lock.
     */
    boolean ready;
    /**
     * Emits this resource each time notifyReady runs, which happens after a saved fetch or after a
     * forced delivery that skipped fetching.
     */
    private MessageRelay<RemoteResource> readyNotifier = new MessageRelay<>();
    /**
     * Not synchronized; deliverToListeners walks it from the last registered listener to the
     * first.
     */
    final List<Listener> listeners = new ArrayList<>();

    /**
     * Resolving the file here sets ready before any fetch, from whether a downloaded or bundled
     * copy exists.
     */
    RemoteResource(String name) {
        this.name = name;
        initFile();
    }

    /**
     * A listener is stored once, but when the resource is already ready every call delivers the
     * local copy to it again.
     */
    void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (ready) {
            deliverLocalCopy(listener, false);
        }
    }

    /**
     * Fetches the file if it is missing or out of date.
     */
    public void refresh() {
        // Passing false means nothing reaches listeners unless a fetch saves new content.
        fetchIfNeeded(false);
    }

    /**
     * Force check and update file
     */
    public void forceRefresh() {
        // Clearing ready makes the !ready test in fetchIfNeeded true, so a fetch happens
        // regardless of file age whenever refresh is on and unrestricted; otherwise the local copy
        // is delivered.
        setReady(false);
        fetchIfNeeded(true);
    }

    /**
     * Re-resolves the local file and checks for an update
     */
    public void reload() {
        // The file is resolved again because urlFor may now map the name to a different URL and so
        // a different local file.
        initFile();
        fetchIfNeeded(true);
    }

    /**
     * Clears ready before deleting, so the retry two seconds later takes the !ready branch and
     * fetches.
     */
    private void discardLocalCopy(IOException e) {
        FlipLog.main.error("Removing local copy of remote %s: exception=%s", name, e);
        setReady(false);
        file.delete();
        scheduleRefresh(2000);
    }

    /**
     * forceDeliverToListeners only matters when no fetch happens; it then sends the existing local
     * copy to listeners and fires readyNotifier.
     */
    private void fetchIfNeeded(final boolean forceDeliverToListeners) {
        FlipboardManager fm = FlipboardManager.getInstance();
        boolean refreshOn = FlipboardManager.getInstance().getRefreshPolicy().isRefreshOn();
        boolean refreshRestricted = FlipboardManager.getInstance().getRefreshPolicy().isRefreshRestricted();

        long refreshInterval = fm.getRemoteRefreshInterval();

        // in this mode the interval is at least one day
        if (FlipboardManager.getInstance().getRefreshPolicy().isDailyRefreshMode()) {
            // Example: a remote interval of one hour becomes 86,400,000 ms (one day) in daily
            // mode; a longer interval is kept.
            refreshInterval = Math.max(refreshInterval, DateUtils.DAY_IN_MILLIS);
        }

        // File.lastModified returns 0 for a missing file, so the age is huge and shouldFetch is
        // true.
        long timeSinceFileIsLastModified = System.currentTimeMillis() - file.lastModified();
        boolean shouldFetch = timeSinceFileIsLastModified >= refreshInterval;

        // A fetch needs refresh on and not restricted, plus either no usable copy or an interval
        // that has elapsed.
        if (refreshOn && !refreshRestricted && (!ready || shouldFetch)) {
            // Both values are null when there is no local file, so the request is then
            // unconditional.
            Pair<String, String> cachedHeaders = getCachedHeaders();
            String etag = cachedHeaders.first;
            String lastModified = cachedHeaders.second;

            FlipboardManager.getInstance().getResourceClient().fetchResource(name, etag, lastModified)
                    .filter(new Predicate<HttpResult<ResponseBody>>() {
                        @Override
                        public boolean test(HttpResult<ResponseBody> response) {
                            // Only a saved 200 passes on to onNext; a 304 returns false and is
                            // dropped, so listeners are not called again for unchanged content.
                            // Anything saveResponse throws reaches onError.
                            return saveResponse(response.code(), response.body(), response.headers(), RemoteResource.this);
                        }
                    })
                    .subscribe(new LoggingSingleObserver<HttpResult<ResponseBody>>() {
                        @Override
                        public void onError(Throwable exception) {
                            LOG.debug("failed to load %s: %s", name, exception.getMessage());
                            // retry sooner if we don't have a prior version
                            scheduleRefresh(ready ? 1000L * 60 : 5000);
                        }

                        @Override
                        public void onNext(HttpResult<ResponseBody> response) {
                            LOG.info("%s: ready", name);
                            // The just-saved file is read back from disk and passed with true as
                            // isCachedVersion.
                            deliverToListeners(true);
                            notifyReady();
                        }
                    });
        } else if (forceDeliverToListeners) {
            LOG.debug("not fetching %s: ready=%s", name, ready, Boolean.TRUE);
            // No request was made, so the existing copy is delivered with false as
            // isCachedVersion.
            deliverToListeners(false);
            notifyReady();
        }
    }

    /**
     * Returns true only when a 200 body was written and renamed into place; 304 returns false, and
     * 418 or any other code throws an Error carrying a message.
     */
    public static boolean saveResponse(int responseCode, ResponseBody body, Headers headers, RemoteResource remoteResource) {
        File localFile = remoteResource.getFile();
        // The download goes to a sibling ".new" file so that an incomplete write never replaces
        // the current copy; it is renamed only after the whole body is copied.
        File newFile = new File(localFile.toString() + ".new");
        try {
            try {
                boolean saved = false;
                if (responseCode == 304) {
                    // Touching the modification time restarts the refresh interval without
                    // downloading anything.
                    localFile.setLastModified(System.currentTimeMillis()); // mark as checked
                } else if (responseCode == 418) {
                    String reason = headers.get("X-Flipboard-Reason");
                    throw new Error(reason != null ? reason : "service down for maintenance");
                } else if (responseCode == 200 && body != null) {
                    Sink sink = Okio.sink(newFile);
                    try {
                        body.source().readAll(sink);
                    } finally {
                        sink.close();
                    }

                    // The old copy is removed before the rename; if the rename then fails, an
                    // Error is thrown and no downloaded copy is left.
                    if (localFile.exists()) {
                        localFile.delete();
                    }
                    if (!newFile.renameTo(localFile)) {
                        throw new Error("couldn't rename " + newFile + " to " + localFile);
                    } else {
                        // Validators are stored under per-name keys; a header the server omitted
                        // is removed, so values from an older copy are not sent with the new one.
                        SharedPreferences.Editor prefsEdit = FlipboardManager.getInstance().getPreferences().edit();
                        String lastModified = headers.get("Last-Modified");
                        if (lastModified != null) {
                            prefsEdit.putString(remoteResource.getLastModifiedKey(), lastModified);
                        } else {
                            prefsEdit.remove(remoteResource.getLastModifiedKey());
                        }
                        String etag = headers.get("Etag");
                        if (etag != null) {
                            prefsEdit.putString(remoteResource.getEtagKey(), etag);
                        } else {
                            prefsEdit.remove(remoteResource.getEtagKey());
                        }
                        prefsEdit.apply();
                        saved = true;
                    }
                } else {
                    String error;
                    if (body != null) {
                        error = "unexpected http response: " + body.toString();
                    } else {
                        error = "unexpected http response";
                    }
                    throw new Error(error);
                }
                return saved;
            } catch (IOException e) {
                // IO failures while writing are passed on to the caller unchecked.
                throw new RuntimeException(e);
            }
        } finally {
            // Runs on every path, including the thrown Errors, so the response body is always
            // closed.
            if (body != null) {
                body.close();
            }
        }
    }

    /**
     * Delivers the local copy of the file to one listener
     * @param listener listener for updates
     * @param forced passed through to the listener
     */
    private void deliverLocalCopy(Listener listener, boolean forced) {
        // ready is set before onData, and only when bytes were read; if neither the file nor a
        // bundled asset exists the listener gets onError instead.
        try {
            byte[] data = readLocalBytes();
            if (data != null) {
                setReady(true);
                listener.onData(name, data, forced);
            } else {
                listener.onError("missing local file for: " + name);
            }
        } catch (IOException e) {
            // local file is corrupt. discard local copy and refetch.
            discardLocalCopy(e);
        }
    }

    /**
     * Waiters are notified only on an actual change, which needs this object's monitor, hence
     * synchronized.
     */
    private synchronized void setReady(boolean ready) {
        if (this.ready != ready) {
            this.ready = ready;
            notifyAll();
        }
    }

    /**
     * Unsubscribe from updates
     *
     * @param listener listener for update
     */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Non-null while a refresh is pending; set and cleared under this object's monitor.
     */
    TimerTask refreshTask;

    /**
     * Schedules a single refresh unless one is already pending
     *
     * @param delay delay until check
     */
    synchronized  void scheduleRefresh(long delay) {
        // In restricted mode nothing is scheduled, including the retries from onError and
        // discardLocalCopy.
        if (FlipboardManager.getInstance().getRefreshPolicy().isRefreshRestricted()) {
            return;
        }
        if (refreshTask == null) {
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    // refresh runs before the field is cleared, so any scheduleRefresh call made
                    // while it runs finds the task still set and schedules nothing.
                    refresh();
                    synchronized (RemoteResource.this) {
                        refreshTask = null;
                    }
                }
            };
            FlipboardManager.getInstance().getTimer().schedule(refreshTask, delay);
        }
    }

    /**
     * Resolves the local file of this resource
     */
    void initFile() {
        FlipboardManager fm = FlipboardManager.getInstance();
        String sourceUrl = fm.getResourceClient().urlFor(name);
        // The local name comes from the source URL through FileNames.fromUrl, inside the manager's
        // resource directory.
        file = new File(fm.getResourceDirectory(), encoding.FileNames.fromUrl(sourceUrl) + "_1");
        // A bundled name counts as ready even with no download, because readLocalBytes can fall
        // back to the asset.
        setReady(file.exists() || isBundled());
    }

    /**
     * Reads the downloaded file, or the bundled copy if there is none
     *
     * @return the file bytes, or null if they could not be read
     */
    public byte[] readLocalBytes() {
        // A downloaded file wins over the bundled asset; with neither, or on any read error, null
        // is returned.
        try {
            InputStream in = null;
            if (file.exists()) {
                LOG.debug("Reading from downloaded version for " + name);
                in = new FileInputStream(file);
            } else if (bundledFiles.containsKey(name)) {
                LOG.debug("Reading bundled version for " + name);
                in = FlipboardManager.getInstance().getAssets().open(bundledFiles.get(name));
            }
            if (in != null) {
                // The buffer is sized by available(); readFully must fill it exactly, and a short
                // stream raises EOFException, which lands in the catch below and yields null.
                byte[] data = new byte[in.available()];
                try {
                    new DataInputStream(in).readFully(data);
                } finally {
                    in.close();
                }
                return data;
            }
            LOG.error("failed to load %s", name);
        } catch (IOException e) {
            LOG.error("failed to load %s", name);
        }
        return null;
    }

    /**
     * Send data to all listeners
     *
     * @param isCachedVersion passed through to the listeners
     */
    void deliverToListeners(boolean isCachedVersion) {
        // A failed read becomes onError for every listener, yet ready is still set true.
        String error = null;
        byte[] data = readLocalBytes();
        if (data == null) {
            error = "failed to load file: " + name;
        }

        // Reverse order lets a listener remove itself during onData without the loop skipping the
        // next one; the first IOException stops delivery to the listeners not yet reached.
        try {
            setReady(true);
            for (int i = listeners.size() - 1; i >= 0; i--) {
                Listener listener = listeners.get(i);

                if (error != null) {
                    listener.onError(error);
                } else {
                    listener.onData(name, data, isCachedVersion);
                }
            }
        } catch (IOException e) {
            // local file is corrupt. discard local copy and refetch.
            discardLocalCopy(e);
        }
    }

    /**
     * Marks the resource ready and notifies observers
     */
    void notifyReady() {
        // Marks ready before emitting, so observers see isReady true.
        setReady(true);
        readyNotifier.send(this);
    }

    /**
     * Local file for read in app
     *
     * @return the local file of this remote resource
     */
    public File getFile() {
        return file;
    }

    public Observable<RemoteResource> observeReady() {
        return readyNotifier.getObservable();
    }

    /**
     * Stored validators are used only while the local file exists, so a deleted copy leads to a
     * full download rather than a 304.
     */
    public Pair<String, String> getCachedHeaders() {
        String etag = null;
        String lastModified = null;
        String etagKey = getEtagKey();
        String lastModifiedKey = getLastModifiedKey();
        if (getFile().exists()) {
            etag = FlipboardManager.getInstance().getPreferences().getString(etagKey, null);
            lastModified = FlipboardManager.getInstance().getPreferences().getString(lastModifiedKey, null);
        }
        return new Pair<>(etag, lastModified);
    }

    /**
     * Example: the name "config.json" gives the key "LastModified-config.json".
     */
    public String getLastModifiedKey() {
        return "LastModified-" + name;
    }

    public String getEtagKey() {
        return "ETag-" + name;
    }

    boolean isBundled() {
        return bundledFiles.containsKey(name);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Blocks until the resource is ready or the given time is reached
     *
     * @param deadlineMillis wall-clock time in milliseconds to wait until
     */
    public synchronized void waitUntilReady(long deadlineMillis) {
        try {
            for (long now = System.currentTimeMillis(); now < deadlineMillis && !ready; now = System.currentTimeMillis()) {
                wait(deadlineMillis - now);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
