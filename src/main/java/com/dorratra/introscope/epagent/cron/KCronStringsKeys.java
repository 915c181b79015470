/*
 * Lookup keys for cron schedule errors; each suffix matches the number of arguments CronEntry
 * passes.
 */
package com.dorratra.introscope.epagent.cron;

interface KCronStringsKeys 
{
		String kInvalidKeywordKey_1P = "invalid_keyword_1P"; 
		String kWrongFieldCountKey_1P = "wrong_field_count_1P";
		
		String kInvalidWordOrNumberKey_2P = "invalid_word_or_number_2P";
		String kNumberOutOfRangeKey_2P = "number_out_of_range_2P";
}
