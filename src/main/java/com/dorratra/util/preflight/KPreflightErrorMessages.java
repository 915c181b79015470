package com.dorratra.util.preflight;

/**
 * Shared by the preflight modules that report library errors; the messages themselves are passed
 * in by the programs that run the checks.
 */
public interface KPreflightErrorMessages
{
}
