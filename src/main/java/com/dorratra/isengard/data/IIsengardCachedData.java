package com.dorratra.isengard.data;

/**
 * Marks data whose instances are shared and canonicalised, so copies read from a link may be
 * replaced by the instance already known.
 */
public interface IIsengardCachedData {
}
