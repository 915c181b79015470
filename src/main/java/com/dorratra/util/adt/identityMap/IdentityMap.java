package com.dorratra.util.adt.identityMap;

import java.util.IdentityHashMap;

/**
 * A map that compares keys by identity (==), not by equals. Not synchronized.
 */
public class IdentityMap extends IdentityHashMap {

    /**
     * Two equal but distinct strings count as two keys here.
     */
    private static final long serialVersionUID = 1L;
}
