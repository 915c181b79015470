/*
 * Keeps a static, concurrent registry of ILegacyFeature objects keyed by each feature's own
 * getFeatureKey. Registering a second feature with the same key replaces the first.
 */
package com.dorratra.introscope.agent;

import com.dorratra.EDU.oswego.cs.dl.util.concurrent.ConcurrentHashMap;

public class CommonFeatureHelper {

    private final static ConcurrentHashMap featureRepository = new ConcurrentHashMap();

    private CommonFeatureHelper() {
    }

    public static void deRegisterFeature(ILegacyFeature feature) {
        // Removes whatever is stored under this feature's key, even if a different feature object
        // was registered there.
        featureRepository.remove(feature.getFeatureKey());
    }

    public static void registerFeature(ILegacyFeature feature) {
        featureRepository.put(feature.getFeatureKey(), feature);
    }

    public static ILegacyFeature getFeature(String featureKey) {
        ILegacyFeature result = (ILegacyFeature) featureRepository.get(featureKey);
        return result;
    }
}
