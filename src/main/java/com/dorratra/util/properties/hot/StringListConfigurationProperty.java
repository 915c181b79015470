/*
 * Parses a configuration value written as comma-separated text into an ordered List of strings,
 * and renders such a List back as one quoted, comma-joined string. The constructors only choose
 * the default handed to ConfigurationProperty, which is an empty ArrayList unless the caller
 * supplies one.
 */
package com.dorratra.util.properties.hot;

import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.text.IStringLocalizer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StringListConfigurationProperty extends ConfigurationProperty
{
    public StringListConfigurationProperty(String propName, String descriptionKey,
                                           IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer)
    {
        super(propName, new ArrayList(), descriptionKey, feedback, module, localizer);
    }

    public StringListConfigurationProperty(String propName, IModuleFeedbackChannel feedback, Module module, IStringLocalizer localizer)
    {
        super(propName, new ArrayList(), feedback, module, localizer);

    }

    public StringListConfigurationProperty(String propName, List defaultValue, String descriptionKey, String unitsKey,
                                           boolean isHot, boolean isNullValid,
                                           IModuleFeedbackChannel feedback, Module module,
                                           IStringLocalizer localizer)
    {
        super(propName, defaultValue, descriptionKey, unitsKey, isHot, isNullValid, feedback, module, localizer);
    }

    /**
     * Returns an empty list, never null, when the helper yields no array. Otherwise it skips each
     * entry that StringUtils.isEmpty rejects, trims the rest, and keeps their order and any
     * duplicates.
     */
    public Object convert(String s)
    {
        List convertedValue = new ArrayList();
        String[] rawValues = StringUtils.parseAndTrimList(s, ",");
        if (rawValues != null)
        {
            for (int i = 0; i < rawValues.length; i++)
            {
                String rv = rawValues[i];
                if (!StringUtils.isEmpty(rv))
                {
                    convertedValue.add(rv.trim());
                }
            }
            return convertedValue;
        }
        return convertedValue;
    }

    /**
     * Writes a separator only before elements after the first, so [a, b] gives "a,b" wrapped in
     * double quotes. A null or empty list gives two quotes with nothing between.
     */
    public String toString(Object v)
    {
        StringBuffer result = new StringBuffer();
        result.append('"');
        if (v != null)
        {
            Iterator i = ((List) v).iterator();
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
