package com.dorratra.util.validate;

/**
 * Validation constraints are int bit sets: 1 = contents required, 3 = contents must exist in the
 * store, 4 = non-negative number, 8 = non-zero number (see ValidationUtilities).
 */
public interface KValidationConstants
{
}
