package com.dorratra.introscope.agent.transformer;

/**
 * The AssemblyFileTransformer interface provides assembly instrumentation capabilities for the
 * agent.
 * <p>
 * Concurrency: implementations may be invoked by multiple Threads in the agent.
 */
public interface AssemblyFileTransformer 
{/**
 * Instruments the specified assembly.
 * 
 * @param  AssemblyID    -  unique assembly id 
 * 
 * @param  AssemblyPath  -  Path for the Assembly
 * 
 * Concurrency: this method has the potential to be invoked by multiple Threads in the agent.
 */
	public void transform(int AssemblyID, String AssemblyPath);
};
