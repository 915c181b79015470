package com.dorratra.introscope.agent.upgrade.merge;

public interface IRulesEngine {
	
	public enum MergeableType
	{
		PROFILE,
		PBD,
		PBL,
		INVALID;
		
		/**
		 * Matching ignores case; any other input, including null, yields INVALID rather than an
		 * exception.
		 */
		public static MergeableType getType(String strInput)
		{
			MergeableType type = INVALID;
			
			if("profile".equalsIgnoreCase(strInput))
				type = PROFILE;
			else if("pbd".equalsIgnoreCase(strInput))
				type = PBD; 
			else if("pbl".equalsIgnoreCase(strInput))
				type = PBL; 
				
			return type;
		}
	}
	
	public enum PreferenceType
	{
		CURRENT,
		UPGRADE,
		INVALID;
		
		/**
		 * Only "C" or "U" in any case are recognised; every other input, including null, maps to
		 * INVALID.
		 */
		public static PreferenceType getType(String strInput)
		{
			PreferenceType type = INVALID;
			
			if("C".equalsIgnoreCase(strInput))
				type = CURRENT;
			else if("U".equalsIgnoreCase(strInput))
				type = UPGRADE; 
				
			return type;
		}
	}
	
	boolean isDelete(MergeableType type, String filename);
	
	boolean isOverwrite(MergeableType type, String filename);
	
	boolean isMerge(MergeableType type, String filename);
	
	boolean isEntryDelete(MergeableType type, IMetadataEntry entry);

	
	/**
	 * Check if a rule has been defined indicating which entry should have preference e.g. one from the
	 * current profile or one from the upgrade profile.
	 * @param type
	 * @param entry
	 * @return the preferred PreferenceType
	 */

	PreferenceType getPreferredType(MergeableType type, IMetadataEntry entry);

}
