/*
 * Plays the same role as the list property but holds a HashSet, so repeated entries collapse to
 * one and order is not kept. convert builds the set from comma-separated text, and toString writes
 * it back quoted and comma-joined. The shorter constructors default to an empty HashSet.
 */
package com.dorratra.util.properties.hot;

import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class StringSetConfigurationProperty extends ConfigurationProperty
{
    public StringSetConfigurationProperty(String propName, String descriptionKey,
                                          IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer)
    {
        super(propName, new HashSet(), descriptionKey, feedback, module, localizer);
    }

    public StringSetConfigurationProperty(String propName, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer)
    {
        super(propName, new HashSet(), feedback, module, localizer);
    }

    public StringSetConfigurationProperty(String propName, Set defaultValue, String descriptionKey, String unitsKey,
                                          boolean isHot, boolean isNullValid,
                                          IModuleFeedbackChannel feedback, Module module,
                                          IStringLocalizer localizer)
    {
        super(propName, defaultValue, descriptionKey, unitsKey, isHot, isNullValid, feedback, module, localizer);
    }

    /**
     * Trims each entry again before adding it, so two entries that are equal after trimming count
     * once. Unlike the list variant, no check for empty entries is made.
     */
    public Object convert(String s)
    {
        Set convertedValue = new HashSet();
        Set rawValues = StringUtils.parseAndTrimListToSet(s, ",");
        Iterator i = rawValues.iterator();
        while (i.hasNext())
        {
            String rv = ((String) i.next()).trim();
            convertedValue.add(rv);
        }
        return convertedValue;
    }

    /**
     * Element order in the output follows HashSet iteration, so {a, b} may print as "b,a". v must
     * be a Set, or the cast throws ClassCastException.
     */
    public String toString(Object v)
    {
        StringBuffer result = new StringBuffer();
        result.append('"');
        if (v != null)
        {
            Iterator i = ((Set) v).iterator();
            String sep = "";
            while (i.hasNext())
            {
                result.append(sep);
                sep = ",";
                result.append(i.next());
            }
        }
        result.append('"');
        return result.toString();
    }

}
