/*
 * Parses one cron schedule into per-field sets of allowed values and keeps it with the job it
 * should run. The constructor either expands an @ keyword or splits five whitespace fields and
 * hands each to parseList, which splits on commas. parseRange turns each piece into a begin, end
 * and step, and getNumber turns each number or name into an array index. The constructor then
 * makes both Sunday slots agree and records whether every day of the week or of the month is
 * allowed. Any parse failure leaves as a CronEntryScheduleException with a localized message.
 */
package com.dorratra.introscope.epagent.cron;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.util.StringTokenizer;

class CronEntry
{
	/**
	 * With no names to match, the minute and hour fields accept digits only; a word there fails in
	 * getNumber.
	 */
	private static final String[] kEmptyNames = new String[0];
	private static final String[] kMonthNames = new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
	/**
	 * Sunday is listed twice, but lookup returns the first match, so "sun" always gives 0 and
	 * index 7 is reachable only by the number 7.
	 */
	private static final String[] kDayNames = new String[] { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun" };

	/**
	 * Each index that is true is an allowed value. Days of month and months sit one below the
	 * written number, so day 1 and January are index 0, while minutes, hours and days of week keep
	 * their written number.
	 */
	private boolean[] mMinutes = new boolean[60];
	private boolean[] mHours = new boolean[24];
	private boolean[] mDaysOfMonth = new boolean[31];
	private boolean[] mMonths = new boolean[12];
	private boolean[] mDaysOfWeek = new boolean[8];

	private boolean mRunAllDaysOfWeek = false;
	private boolean mRunAllDaysOfMonth = false;

	private ICronJob mJob = null;

	boolean[] getMinutes()
	{
		return mMinutes;
	}

	boolean[] getHours()
	{
		return mHours;
	}

	boolean[] getDaysOfMonth()
	{
		return mDaysOfMonth;
	}

	boolean[] getMonths()
	{
		return mMonths;
	}

	boolean[] getDaysOfWeek()
	{
		return mDaysOfWeek;
	}

	boolean runAllDaysOfWeek()
	{
		return mRunAllDaysOfWeek;
	}

	boolean runAllDaysOfMonth()
	{
		return mRunAllDaysOfMonth;
	}

	ICronJob getJob()
	{
		return mJob;
	}

	CronEntry(IModuleFeedbackChannel fback, IStringLocalizer slocalizer, String scheduleString, ICronJob job) throws CronEntryScheduleException
	{
		mJob = job;

		// Lowercasing here, and the case-insensitive name match in getNumber, make keywords and
		// names case-blind; the original text is still used in error messages.
		String schedule = scheduleString.toLowerCase();

		try
		{
			if ('@' == schedule.charAt(0))
			{
				// Keywords are matched by prefix. Index 0 of days of month and months means the
				// 1st and January.
				if (schedule.startsWith("@yearly") || schedule.startsWith("@annually"))
				{
					setBit(mMinutes, 0);
					setBit(mHours, 0);
					setBit(mDaysOfMonth, 0);
					setBit(mMonths, 0);
					setBits(mDaysOfWeek);
				}
				else if (schedule.startsWith("@monthly"))
				{
					setBit(mMinutes, 0);
					setBit(mHours, 0);
					setBit(mDaysOfMonth, 0);
					setBits(mMonths);
					setBits(mDaysOfWeek);
				}
				else if (schedule.startsWith("@weekly"))
				{
					setBit(mMinutes, 0);
					setBit(mHours, 0);
					setBits(mDaysOfMonth);
					setBits(mMonths);
					setBit(mDaysOfWeek, 0);
				}
				else if (schedule.startsWith("@daily") || schedule.startsWith("@midnight"))
				{
					setBit(mMinutes, 0);
					setBit(mHours, 0);
					setBits(mDaysOfMonth);
					setBits(mMonths);
					setBits(mDaysOfWeek);
				}
				else if (schedule.startsWith("@hourly"))
				{
					setBit(mMinutes, 0);
					setBits(mHours);
					setBits(mDaysOfMonth);
					setBits(mMonths);
					setBits(mDaysOfWeek);
				}
				else
				{
					String s = slocalizer.IStringLocalizer_getFormattedLocalizedString(KCronStringsKeys.kInvalidKeywordKey_1P, scheduleString);
					throw new CronEntryScheduleException(s);
				}
			}
			else
			{
				StringTokenizer st = new StringTokenizer(schedule);

				// The five fields are taken in order: minute, hour, day of month, month, day of
				// week.
				if (5 != st.countTokens())
				{
					String s = slocalizer.IStringLocalizer_getFormattedLocalizedString(KCronStringsKeys.kWrongFieldCountKey_1P, scheduleString);
					throw new CronEntryScheduleException(s);
				}

				try
				{
					parseList(st.nextToken(), mMinutes, kEmptyNames, false);
					parseList(st.nextToken(), mHours, kEmptyNames, false);
					parseList(st.nextToken(), mDaysOfMonth, kEmptyNames, true);
					parseList(st.nextToken(), mMonths, kMonthNames, true);
					parseList(st.nextToken(), mDaysOfWeek, kDayNames, false);
				}
				catch (NotANumberOrWordException e)
				{
					String s = slocalizer.IStringLocalizer_getFormattedLocalizedString(KCronStringsKeys.kInvalidWordOrNumberKey_2P, e.getMessage(), scheduleString);
					throw new CronEntryScheduleException(s);
				}
			}

			// doTick maps Sunday to index 0 only, so a schedule written with 7 must also set 0, or
			// it would never fire.
			if (mDaysOfWeek[0] || mDaysOfWeek[7])
			{
				setBit(mDaysOfWeek, 0);
				setBit(mDaysOfWeek, 7);
			}

			// True only when all 31 days are set, e.g. from "*" or "1-31"; doTick uses these two
			// flags to pick how the day fields combine.
			mRunAllDaysOfMonth = mDaysOfMonth[0];

			for (int index = 1; index < mDaysOfMonth.length; ++index)
			{
				mRunAllDaysOfMonth &= mDaysOfMonth[index];
			}

			mRunAllDaysOfWeek = mDaysOfWeek[0];

			for (int index = 1; index < mDaysOfWeek.length; ++index)
			{
				mRunAllDaysOfWeek &= mDaysOfWeek[index];
			}
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			String s = slocalizer.IStringLocalizer_getFormattedLocalizedString(KCronStringsKeys.kNumberOutOfRangeKey_2P, e.getMessage(), scheduleString);
			throw new CronEntryScheduleException(s);
		}
	}

	/**
	 * The comma-separated pieces are unioned, so "1,5-7" sets 1, 5, 6 and 7.
	 */
	private static void parseList(String list, boolean[] bits, String[] names, boolean oneBased) throws NotANumberOrWordException
	{
		clearBits(bits);

		StringTokenizer st = new StringTokenizer(list, ",");

		while (st.hasMoreTokens())
		{
			parseRange(st.nextToken(), bits, names, oneBased);
		}
	}

	private static void parseRange(String range, boolean[] bits, String[] names, boolean oneBased) throws NotANumberOrWordException
	{
		int step = 1;
		int begin = 0;
		int end = bits.length - 1;

		int stepIndex;

		if (-1 != (stepIndex = range.indexOf('/')))
		{
			String stepString = range.substring(stepIndex + 1);

			try
			{
				step = Integer.parseInt(stepString);
			}
			catch (NumberFormatException nfe)
			{
				throw new NotANumberOrWordException(stepString);
			}

			// A zero step would never advance the loop below, so it is rejected as a bad number.
			if (0 == step)
				throw new NotANumberOrWordException(stepString);

			range = range.substring(0, stepIndex);
		}

		if (!"*".equals(range))
		{
			int dashIndex;

			if (-1 != (dashIndex = range.indexOf('-')))
			{
				String beginString = range.substring(0, dashIndex);

				begin = getNumber(beginString, names, oneBased);

				String endString = range.substring(dashIndex + 1);

				end = getNumber(endString, names, oneBased);
			}
			else
			{
				begin = end = getNumber(range, names, oneBased);
			}
		}

		// When begin is past end, nothing is set for this piece.
		for (int index = begin; index <= end; index += step)
		{
			setBit(bits, index);
		}
	}

	/**
	 * Digits win over names. Only numbers are shifted for one-based fields, since the name tables
	 * already start at index 0, e.g. "12" and "dec" both give 11 for months.
	 */
	private static int getNumber(String numberOrWord, String[] names, boolean oneBased) throws NotANumberOrWordException
	{
		try
		{
			int value = Integer.parseInt(numberOrWord);

			if (oneBased)
				--value;

			return value;
		}
		catch (NumberFormatException nfe)
		{
			// Ignore exception.
		}

		for (int index = 0; index < names.length; ++index)
		{
			if (names[index].equalsIgnoreCase(numberOrWord))
			{
				return index;
			}
		}

		throw new NotANumberOrWordException(numberOrWord);
	}

	private static void setBit(boolean[] bits, int offset)
	{
		bits[offset] = true;
	}

	private static void setBits(boolean[] bits)
	{
		setBits(bits, 0, bits.length);
	}

	private static void setBits(boolean[] bits, int offset, int length)
	{
		for (int index = offset; index < offset + length; ++index)
		{
			bits[index] = true;
		}
	}

	private static void clearBits(boolean[] bits)
	{
		clearBits(bits, 0, bits.length);
	}

	private static void clearBits(boolean[] bits, int offset, int length)
	{
		for (int index = offset; index < offset + length; ++index)
		{
			bits[index] = false;
		}
	}

	private static class NotANumberOrWordException extends Exception
	{
		private static final long serialVersionUID = -4876887097811181199L;

		NotANumberOrWordException(String message)
		{
			super(message);
		}
	}
}
