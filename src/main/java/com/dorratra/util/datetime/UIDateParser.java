/*
 * Parses and formats timestamps typed in a user interface by trying a fixed list of date formats
 * in turn, and converts dates to and from one canonical string form. The constructor builds the
 * list once, putting locale formats ahead of patterns taken from message properties, and each
 * parse walks that list. The canonical formatter is a single static object, so each use of it
 * locks on it.
 */
package com.dorratra.util.datetime;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class UIDateParser
{
	private static DateFormat canonicalDateFormat = new SimpleDateFormat(
	    com.dorratra.utilities.properties.Messages.getString("UIDateParser.CanonicalDateFormat"),
	    Locale.getDefault());
	
	private static UIDateParser defaultInstance;
	private Locale locale;
	private DateFormat friendlyTimestampFormat;
	private final String [] dayFormats =  {
	    com.dorratra.utilities.properties.Messages.getString("UIDateParser.DayFormat1"),
	    com.dorratra.utilities.properties.Messages.getString("UIDateParser.DayFormat2")
	};
	private final String [] hourFormats = {
	    com.dorratra.utilities.properties.Messages.getString("UIDateParser.HourFormat1"),
	    com.dorratra.utilities.properties.Messages.getString("UIDateParser.HourFormat2")
	};
	
	private final ArrayList timestampFormats = new ArrayList();
	
	public static UIDateParser getInstance()
	{
		if (defaultInstance == null)
			defaultInstance = new UIDateParser();
		return defaultInstance;
	}

	public UIDateParser()
	{
		this(Locale.getDefault(), TimeZone.getDefault());
	}
	
	public UIDateParser(Locale loc, TimeZone tz)
	{
		locale = loc;
		// Two day patterns on their own, plus every day and hour pairing joined by a space, give
		// six patterns.
		for (int d = 0; d < dayFormats.length; d++)
			timestampFormats.add(new SimpleDateFormat(dayFormats[d], locale));
		for (int h = 0; h < hourFormats.length; h++)
			for (int d = 0; d < dayFormats.length; d++)
				timestampFormats.add(new SimpleDateFormat(dayFormats[d] + " " +
				    hourFormats[h], locale));
		// Orders patterns longest first, so a pattern with a time part is tried before a day-only
		// pattern that would stop early.
		Collections.sort(timestampFormats, new Comparator() 
		{
			public int compare(Object o1, Object o2)
			{
				String s1 = ((SimpleDateFormat)o1).toPattern();
				String s2 = ((SimpleDateFormat)o2).toPattern();
				if (s1.length() > s2.length())
					return -1;
				else
					return 1;
			}
		});
		// Each insert at index 0 pushes earlier entries back, so the final order is friendly
		// format, short date, medium date, medium date with short time, then the six sorted
		// patterns.
		timestampFormats.add(0, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale));
		friendlyTimestampFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
		timestampFormats.add(0, DateFormat.getDateInstance(DateFormat.MEDIUM, locale));
		timestampFormats.add(0, DateFormat.getDateInstance(DateFormat.SHORT, locale));
		timestampFormats.add(0, friendlyTimestampFormat);
		for (Iterator i = timestampFormats.iterator(); i.hasNext();)
		{
			// The cast requires every entry, the locale factory formats included, to be a
			// SimpleDateFormat.
			SimpleDateFormat df = ((SimpleDateFormat)i.next());
			df.setTimeZone(tz);
			// Strict parsing rejects out-of-range fields such as a thirteenth month instead of
			// rolling them over.
			df.setLenient(false); /* default is true */
		}
	}
	
	/**
	 * Formats a timestamp with the short date and time format of the locale.
	 * Returns the empty string if the timestamp is null.
	 */
	public String formatFriendlyTimestamp(Date timestamp)
	{
		if (timestamp == null)
			return "";
		return friendlyTimestampFormat.format(timestamp);
	}
	
	/**
	 * Parses a timestamp using the first known format that consumes the whole
	 * text. Returns null if the timestamp is null or empty.
	 */
	public Date parseTimestamp(String s) throws DateFormatException
	{
		if (s == null || s.length() == 0)
			return null;
		// Trimming comes after the empty check, so all-whitespace text becomes empty; the first
		// format then leaves the index at 0, which is not less than the length 0, so null is
		// returned.
		s = s.trim();
		for (int i = 0; i < timestampFormats.size(); i++)
		{
			DateFormat f = (DateFormat)timestampFormats.get(i);
			ParsePosition p = new ParsePosition(0);
			Date date = f.parse(s, p);
			// A format counts only if it consumed the whole text; a parse that stops short leaves
			// the index below the length and the loop moves on.
			if (p.getIndex() >= s.length())
				return date;
		}
		throw new DateFormatException(com.dorratra.utilities.properties.Messages.getString("UIDateParser.DateFormatError_Log", s)); 
	}
	
    public static String getCanonicalStringRep(Date d)
    {
        if (d != null)
        {
            synchronized (canonicalDateFormat)
            {
                return canonicalDateFormat.format(d);
            }
        }
        else {
            return "";
        }
    }
    
    public static Date parseCanonicalString(String timestamp) throws DateFormatException
    {
    	// Unlike parseTimestamp, this does not trim and accepts a match that leaves trailing text
    	// unparsed.
    	if (timestamp == null || timestamp.length() <= 0)
    		return null;
    	try
    	{
    		// Uses the shared formatter, locked so that only one thread uses it at a time.
    		synchronized (canonicalDateFormat)
    		{
    			return canonicalDateFormat.parse(timestamp);
    		}
    	}
    	catch (ParseException e)
    	{
    		throw new DateFormatException(com.dorratra.utilities.properties.Messages.getString("UIDateParser.InvalidTimestampError_Log", timestamp)); 
    	}
    }


}
