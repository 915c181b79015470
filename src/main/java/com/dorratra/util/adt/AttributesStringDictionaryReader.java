/*
 * Lets manifest attributes be read as a string dictionary: getValue looks up one name, and newMap
 * copies every entry into a new HashMap, so later changes to either side do not affect the other.
 */
package com.dorratra.util.adt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;

/**
 * IStringDictionaryReader over manifest attributes; names are matched without regard to case.
 */
public class AttributesStringDictionaryReader implements IStringDictionaryReader {

    private final Attributes fAttributes;

    public AttributesStringDictionaryReader(Attributes attributes) {
        fAttributes = attributes;
    }

    public String getValue(String name) {
        return fAttributes.getValue(name);
    }

    public Map newMap() {
        Map result = new HashMap();
        for (Iterator i = fAttributes.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            // Keys are Attributes.Name objects, and toString gives the name's text, so the copy
            // has plain String keys that match by case, unlike getValue.
            result.put(entry.getKey().toString(), entry.getValue());
        }
        return result;
    }
}
