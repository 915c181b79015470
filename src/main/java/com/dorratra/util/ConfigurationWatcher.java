package com.dorratra.util;

import com.dorratra.util.feedback.IApplicationFeedbackChannel;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Owns the properties read from a configuration resource. The resource is read when the watcher
 * is built; after that, on each beat of the heartbeat (at its minimum period), a file resource
 * whose modification time or length has changed is read again and the listeners are told the
 * new properties. A listener is told the current properties as soon as it is added.
 * <p>
 * If the resource cannot be read, the watcher keeps the properties it had (empty ones at first)
 * and reports the failure.
 */
public class ConfigurationWatcher implements ITimestampedRunnable {

    private static final String kBehaviorName = "Configuration Watcher";
    private static final String kLoadFailedKey = "Configuration_Watcher_Load_Failed_Message";

    private final IResource fResource;
    private final IApplicationFeedbackChannel fFeedback;
    private final IStringLocalizer fLocalizer;
    private final List fListeners = new ArrayList();

    private IndexedProperties fProperties = new IndexedProperties();
    private long fLastModified;
    private long fLastLength;

    public ConfigurationWatcher(IntervalHeartbeat heartbeat, IResource resource, IApplicationFeedbackChannel feedback) {
        fResource = resource;
        fFeedback = feedback;
        fLocalizer = heartbeat.getStringLocalizer();
        // The first read happens before the behavior is registered, so no beat runs before the
        // fields are set.
        load();
        heartbeat.addBehavior(this, kBehaviorName, IntervalHeartbeat.kActive, 0, IntervalHeartbeat.kWaitFirst);
    }

    public synchronized IndexedProperties getProperties() {
        return fProperties;
    }

    /**
     * Adds the listener and tells it the current properties.
     */
    public synchronized void addConfigurationListener(IConfigurationListener listener) {
        fListeners.add(listener);
        // Runs under the watcher's lock, so it cannot interleave with a reload; a listener that
        // blocks holds up the watcher.
        listener.onChange(fProperties);
    }

    public synchronized void ITimestampedRunnable_execute(long nowInMillis) {
        if (fResource.IResource_isFileResource()) {
            File file = getFile();
            // Any difference counts, not only a newer time. A deleted file reads as time 0 and
            // length 0, so it is read again and fails once with a warning.
            if (file.lastModified() != fLastModified || file.length() != fLastLength) {
                if (load()) {
                    // Listeners are told only after a successful read.
                    for (int i = 0; i < fListeners.size(); i++) {
                        ((IConfigurationListener) fListeners.get(i)).onChange(fProperties);
                    }
                }
            }
        }
    }

    /**
     * Reads the resource; returns true if the properties were replaced.
     */
    private boolean load() {
        if (fResource.IResource_isFileResource()) {
            File file = getFile();
            // The stamps are taken before reading, even when the read fails. A file that cannot be
            // read warns once and is retried only after it changes again, and a change made during
            // the read is caught on the next beat.
            fLastModified = file.lastModified();
            fLastLength = file.length();
        }
        IndexedProperties properties = new IndexedProperties();
        try {
            properties.load(fResource);
        } catch (IOException e) {
            // Without a feedback channel, a failure is silent.
            if (fFeedback != null) {
                String location = fResource.IResource_getLocation();
                // Without a localizer, the location and exception are shown unformatted.
                fFeedback.warn(fLocalizer == null ? location + ": " + e
                    : fLocalizer.IStringLocalizer_getFormattedLocalizedString(kLoadFailedKey, location, e.toString()));
            }
            return false;
        }
        fProperties = properties;
        return true;
    }

    private File getFile() {
        // The location is taken as a file path.
        return new File(fResource.IResource_getLocation());
    }
}
