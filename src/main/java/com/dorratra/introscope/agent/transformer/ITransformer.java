package com.dorratra.introscope.agent.transformer;

/**
 * Tagging interface for transformers.
 */
public interface ITransformer
{
};
