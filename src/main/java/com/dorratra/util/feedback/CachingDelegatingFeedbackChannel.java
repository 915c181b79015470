/*
 * Wraps another application feedback channel and remembers, per module, whether each of six
 * severity checks (debug, trace, verbose, info, warning, error) is enabled. Logging and
 * configuration calls are forwarded to the delegate through DelegatingFeedbackChannel. Only the
 * isXxxEnabled(Module) checks go through a CheckLevel, which first consults an aging map and, on a
 * miss, asks the delegate through the isXxxEnabled1 methods and stores the answer. The maps stay
 * null until setMapFactory is called, so until then every check reaches the delegate and nothing
 * is cached.
 */
package com.dorratra.util.feedback;

import com.dorratra.util.ConfigurationWatcher;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.adt.IAgedMap;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.resource.IResource;

import java.util.Properties;

public final class CachingDelegatingFeedbackChannel 
    extends DelegatingFeedbackChannel
    implements IApplicationFeedbackChannel, IAsynchFeedbackChannel {
    /**
     * Template for one cached severity check: a subclass supplies the uncached lookup, and
     * isEnabled wraps it with the map.
     */
    public abstract static class CheckLevel {
        public abstract boolean getLevelFromUnderlyingLayer(Module module);
        /**
         * A stored value counts only when non-null, so a null map or a module missing from the map
         * falls through to getLevelFromUnderlyingLayer. The result is stored as the shared
         * Boolean.TRUE or Boolean.FALSE. For example, the first debug check for module M asks the
         * delegate and stores FALSE; a later check that finds that entry returns false without
         * asking again.
         */
        public boolean isEnabled(Module key, IAgedMap map) {
            if (map != null) {
                Object resultFromMap = map.getAged(key);
                if (resultFromMap != null) {
                    return ((Boolean)resultFromMap).booleanValue();
                }
            }
            boolean valueFromUnderlyingValue = getLevelFromUnderlyingLayer(key);
            if (map != null) {
                map.addAged(key, (valueFromUnderlyingValue ? Boolean.TRUE : Boolean.FALSE));
            }
            return valueFromUnderlyingValue;
        }
    }
    
    /**
     * The delegate is typed as IApplicationFeedbackChannel, which is what lets setRootVerbose and
     * the Properties methods cast fDelegate to that interface.
     */
    public CachingDelegatingFeedbackChannel(final IApplicationFeedbackChannel delegate, final Module module) {
        super(delegate, module);
    }
    
    /**
     * Caching starts only after this call; each severity gets its own map from the factory under a
     * separate name, so answers for different severities do not mix for the same module.
     */
    public void setMapFactory(IConcurrentMapFactory factory) {
        fLogDebugEnabledMap = factory.getConcurrentAgingMap("FeedbackChannelDebugCache");
        fLogVerboseEnabledMap = factory.getConcurrentAgingMap("FeedbackChannelVerboseCache");
        fLogTraceEnabledMap = factory.getConcurrentAgingMap("FeedbackChannelTraceCache");
        fLogInfoEnabledMap = factory.getConcurrentAgingMap("FeedbackChannelInfoCache");
        fLogWarnEnabledMap = factory.getConcurrentAgingMap("FeedbackChannelErrorCache");
        fLogErrorEnabledMap = factory.getConcurrentAgingMap("FeedbackChannelWarnCache");
    }
    
    /**
     * These methods reach the inherited uncached checks, which forward to the delegate; the
     * CheckLevel instances must use them, because calling isDebugEnabled and the like directly
     * would re-enter the cache lookup and recurse without end.
     */
    public boolean isDebugEnabled1(final Module module) {
        return super.isDebugEnabled(module);
    }
    public boolean isErrorEnabled1(final Module module) {
        return super.isErrorEnabled(module);
    }
    public boolean isInfoEnabled1(final Module module) {
        return super.isInfoEnabled(module);
    }
    public boolean isTraceEnabled1(final Module module) {
        return super.isTraceEnabled(module);
    }
    public boolean isVerboseEnabled1(final Module module) {
        return super.isVerboseEnabled(module);
    }
    public boolean isWarningEnabled1(final Module module) {
        return super.isWarningEnabled(module);
    }
    
    /**
     * The no-argument form checks the module this channel was built with, through the cached path.
     */
    public boolean isDebugEnabled() {
        return isDebugEnabled(this.fModule);
    }

    public boolean isDebugEnabled(final Module module) {
        return debugCheckLevel.isEnabled(module, fLogDebugEnabledMap);
    }

    public boolean isErrorEnabled(final Module module) {
        return errorCheckLevel.isEnabled(module, fLogErrorEnabledMap);
    }

    public boolean isInfoEnabled(final Module module) {
        return infoCheckLevel.isEnabled(module, fLogInfoEnabledMap);
    }

    /**
     * Not cached: this goes to the delegate on every call, bypassing the per-severity maps.
     */
    public boolean isLogEnabled(final SeverityLevel severity, final Module module) {
        return super.isLogEnabled(severity, module);
    }

    public boolean isTraceEnabled() {
        return isTraceEnabled(this.fModule);
    }

    public boolean isTraceEnabled(final Module module) {
        return traceCheckLevel.isEnabled(module, fLogTraceEnabledMap);
    }

    public boolean isVerboseEnabled() {
        return isVerboseEnabled(this.fModule);
    }

    public boolean isVerboseEnabled(final Module module) {
        return verboseCheckLevel.isEnabled(module, fLogVerboseEnabledMap);
    }

    public boolean isWarningEnabled(final Module module) {
        return warnCheckLevel.isEnabled(module, fLogWarnEnabledMap);
    }
    
    /**
     * Forwarded without touching the caches, so answers already stored keep their value for as
     * long as the maps hold them.
     */
    public void setRootVerbose() {
        ((IApplicationFeedbackChannel)fDelegate).setRootVerbose();
    }

    public boolean containsLoggingConfiguration(final Properties properties) {
        return ((IApplicationFeedbackChannel)fDelegate).containsLoggingConfiguration(properties);
    }

    public void setConfiguration(final Properties properties) {
        ((IApplicationFeedbackChannel)fDelegate).setConfiguration(properties);
    }

    /**
     * Only an IAsynchFeedbackChannel delegate can start async logging; otherwise a warning is
     * logged for this channel's module and nothing else happens.
     */
    public void addAsyncLoggingToHeartbeat(final IntervalHeartbeat commonHeartbeat) {
        if ((this.fDelegate != null) && (this.fDelegate instanceof IAsynchFeedbackChannel)) {
            ((IAsynchFeedbackChannel)this.fDelegate).addAsyncLoggingToHeartbeat(commonHeartbeat);
        } else {
            warn(this.fModule, "Cannot initialize log hearthbeat because the log implementation is not asynchronous");
        }
    }

    public void setConfiguration(final ConfigurationWatcher configurationWatcher, final IResource profileResource) {
        if ((this.fDelegate != null) && (this.fDelegate instanceof IAsynchFeedbackChannel)) {
            ((IAsynchFeedbackChannel)this.fDelegate).setConfiguration(configurationWatcher, profileResource);
        } else {
            warn(this.fModule, "Cannot set configuration for heartbeat because the log implementation is not asynchronous");
        }
    }

    public final void setConfiguration(final ConfigurationWatcher watcher, final IResource configurationResource, final IConfigurationListener listener) {
        if ((this.fDelegate != null) && (this.fDelegate instanceof IAsynchFeedbackChannel)) {
            ((IAsynchFeedbackChannel)this.fDelegate).setConfiguration(watcher, configurationResource, listener);
        } else {
            warn(this.fModule, "Cannot set configuration for heartbeat because the log implementation is not asynchronous");
        }
    }
    
    /**
     * Per-severity caches, keyed by Module with Boolean values; null until setMapFactory runs.
     */
    private IAgedMap fLogDebugEnabledMap;
    private IAgedMap fLogErrorEnabledMap;
    private IAgedMap fLogInfoEnabledMap;
    private IAgedMap fLogTraceEnabledMap;
    private IAgedMap fLogVerboseEnabledMap;
    private IAgedMap fLogWarnEnabledMap;
    
    /**
     * One CheckLevel per severity, each bound to its matching uncached lookup.
     */
    private final CheckLevel debugCheckLevel = new CheckLevel() {
        public boolean getLevelFromUnderlyingLayer(final Module module) {
            return CachingDelegatingFeedbackChannel.this.isDebugEnabled1(module);
        }
    };

    private final CheckLevel traceCheckLevel = new CheckLevel() {
        public boolean getLevelFromUnderlyingLayer(final Module module) {
            return CachingDelegatingFeedbackChannel.this.isTraceEnabled1(module);
        }
    };

    private final CheckLevel verboseCheckLevel = new CheckLevel() {
        public boolean getLevelFromUnderlyingLayer(final Module module) {
            return CachingDelegatingFeedbackChannel.this.isVerboseEnabled1(module);
        }
    };

    private final CheckLevel warnCheckLevel = new CheckLevel() {
        public boolean getLevelFromUnderlyingLayer(final Module module) {
            return CachingDelegatingFeedbackChannel.this.isWarningEnabled1(module);
        }
    };
    
    private final CheckLevel infoCheckLevel = new CheckLevel() {
        public boolean getLevelFromUnderlyingLayer(final Module module) {
            return CachingDelegatingFeedbackChannel.this.isInfoEnabled1(module);
        }
    };
    
    private final CheckLevel errorCheckLevel = new CheckLevel() {
        public boolean getLevelFromUnderlyingLayer(final Module module) {
            return CachingDelegatingFeedbackChannel.this.isErrorEnabled1(module);
        }
    };
}
