package com.dorratra.rave.agent.ds.classmonitor;

import com.dorratra.rave.utils.FastMD5Encoder;

/**
 * A class which complements {@link ClassInfoContainer} in the second phase of processing, which
 * involves scanning the list of classes unretrieved.
 * During this processing phase, the class digest and class spec can be retrieved and cached
 */
public final class ClassInfoContainerDecorator {
	private ClassSpec cSpec;
	private byte[] digest;
	private ClassInfoContainer classInfo;
	private String className;
	private byte[] actualBytes;

	/**
	 * The bytes are fetched eagerly because for a compressed container they can be read only once.
	 */
	ClassInfoContainerDecorator(ClassInfoContainer classInfo) {
		this.classInfo = classInfo;
		this.actualBytes = classInfo.getClassBytes();
	}

	public final byte[] getClassBytes() {
		return this.actualBytes;
	}

	public final ClassLoader getClassloader() {
		return classInfo.getClassloader();
	}

	/**
	 * Slashes become dots, so "a/b/C" gives "a.b.C". The result is cached after the first call.
	 */
	public final String getClassName() {
		if (this.className == null) {
			this.className = classInfo.getClassName().replace('/', '.');
		}
		return this.className;
	}

	/**
	 * The digest is computed once with the first encoder passed in; later encoders are ignored.
	 */
	public final byte[] getDigest(FastMD5Encoder encoder) {
		if (this.digest == null) {
			this.digest = encoder.encode(getClassBytes());
		}
		return this.digest;
	}

	/**
	 * The spec is made from the class name and loader only; the assembly path and version are not
	 * included.
	 */
	public final ClassSpec getClassSpec() {
		if (this.cSpec == null) {
			this.cSpec = ClassSpec.getClassSpec(getClassName(), getClassloader());
		}
		return this.cSpec;
	}

	public final String getAssemblyPath() {
		return classInfo.getAssemblyPath();
	}

	public final String getAssemblyVersion() {
		return classInfo.getAssemblyVersion();
	}
}
