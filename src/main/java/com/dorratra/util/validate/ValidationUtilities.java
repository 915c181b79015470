package com.dorratra.util.validate;

/**
 * Utility class for validating model objects
 */
public class ValidationUtilities implements KValidationConstants
{
private ValidationUtilities ()
{
    super ();
}

/**
 * Returns true if no constraints should be placed on a given field
 */
public static boolean validationNoConstraints (int validationConstraints)
{
	if ( validationConstraints == 0 )
		return true;
	return false;
}

/**
 * Returns true if field contents must be present (not null, not a zero length string, etc.)
 */
public static boolean validationRequiresContents (int validationConstraints)
{
	// Bit 1 is the requires-contents flag.
	if ( ( validationConstraints & 1 ) == 1 )
		return true;
	return false;
}

/**
 * Returns true if the contents of the field must exist in the persistent store
 */
public static boolean validationRequiresContentsExist (int validationConstraints)
{
	// contents-exist implies the contents flag as well
	if ( ( validationConstraints & 3 ) == 3 )
		return true;
	return false;
}

/**
 * Returns true if the field must contain a number, and it must be non-negative
 */
public static boolean validationRequiresNonNegativeNumbers( int validationConstraints )
{
	if ( ( validationConstraints & 4) == 4 )
		return true;
	return false;
}

/**
 * Returns true if the field must contain a number, and it must be non-zero
 */
public static boolean validationRequiresNonZeroNumbers( int validationConstraints )
{
	if ( ( validationConstraints & 8) == 8 )
		return true;
	return false;
}

/**
 * Returns the constraints with the requires-contents flag added
 */
public static int addValidationRequiresContentsToConstraints( int validationConstraints )
{
	return (validationConstraints | 1);
}

/**
 * Returns the constraints with the requires-contents-exist flags added
 */
public static int addValidationRequiresContentsExistToConstraints( int validationConstraints )
{
	// Sets both bits 1 and 2, so requires-contents is also reported as true afterwards.
	return (validationConstraints | 3);
}

/**
 * Returns the constraints with the requires-non-negative flag added
 */
public static int addValidationRequiresNonNegativeNumbersToConstraints(int validationConstraints )
{
	return (validationConstraints | 4);
}

/**
 * Returns the constraints with the requires-non-zero flag added
 */
public static int addValidationRequiresNonZeroNumbersToConstraints(int validationConstraints )
{
	return (validationConstraints | 8);
}

/**
 * Returns the constraints with the requires-contents-exist flag cleared
 */
public static int removeValidationRequiresContentsExistFromConstraints( int validationConstraints )
{
	// Clears only bit 2. A value that had 3 becomes 1, which still requires contents but no longer counts as contents-exist.
	return validationConstraints & ~2;
}

}
