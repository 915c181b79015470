/*
 * Holds the raw bytes of one loaded class together with its loader, its name and an optional
 * assembly path and version. The bytes may be stored deflated, in which case
 * CompressionHelper.compress has produced the container and getClassBytes inflates them on demand.
 * Instances move through the transformer's queue and are read by ClassInfoContainerDecorator.
 */
package com.dorratra.rave.agent.ds.classmonitor;

public final class ClassInfoContainer {
	private final ClassLoader classloader;
	private final String className;
	private byte[] classBytes;
	
	private String assemblyPath;
	private String assemblyVersion;
	
	private final boolean fIsCompressed;
	
	ClassInfoContainer(ClassLoader classLoader, String className, byte[] classBytes, boolean isCompressed) {
		this.assemblyPath = null;
		this.classloader = classLoader;
		this.className = className;
		this.classBytes = classBytes;
		this.fIsCompressed = isCompressed;
	}
	
	ClassInfoContainer(String assemblyPath, String version, ClassLoader classLoader, String className, byte[] classBytes, boolean isCompressed) {
		this.assemblyPath = assemblyPath;
		this.assemblyVersion = version;
		this.classloader = classLoader;
		this.className = className;
		this.classBytes = classBytes;
		this.fIsCompressed = isCompressed;
	}

	/**
	 * Compressed bytes are inflated and the stored copy is then replaced by an empty array, so the
	 * class can be fetched only once. Uncompressed bytes come back as the same stored array.
	 */
	final byte[] getClassBytes() {
		if (isCompressed()) {
			final byte[] result = CompressionHelper.getInstance().decompress(classBytes);
			
			classBytes = CompressionHelper.getInstance().substituteBytes(classBytes);
			
			return result;
		}
		else {
			return classBytes;
		}
	}
	
	public final ClassLoader getClassloader() {
		return classloader;
	}
	
	/**
	 * With an assembly path the name is the path, a backslash, then the class name: path lib\a.dll
	 * and class Foo give lib\a.dll\Foo.
	 */
	public final String getClassName() {
		String retVal;
		if (assemblyPath != null)
			retVal = assemblyPath + "\\" + className;
		else
			retVal = className;
		return retVal;
	}
	
	public final static ClassInfoContainer getCompressedEntry(ClassInfoContainer c) {
		return CompressionHelper.getInstance().compress(c);
	}

	public boolean isCompressed() {
		return this.fIsCompressed;
	}
	
	public String getAssemblyPath() {
		return assemblyPath;
	}

	public String getAssemblyVersion() {
		return assemblyVersion;
	}
}
