/*
 * Keeps one lazily built factory that hands out file objects able to report an owner. The first
 * getFileFactory call loads the native library named by setNativeLibName, a system property or a
 * default; if linking fails, the factory uses plain Java files from then on.
 */
package com.dorratra.rave.agent.ds.file.fileSpec;

public class FileFactory {
	private static final String NATIVE_LIB_NAME_PROP = "com.libjava.libnativefile";
	private static final String NATIVE_LIB_NAME_DEFAULT = "cdnativefile";

	// Make this a lazy-loaded singleton
	private static FileFactory singleton;
	private static String nativeLibName;
	private boolean useJavaFile = false;

	private FileFactory() {
	}

	public static void setNativeLibName(String nativeLibName) {
		// Once a name is set, including by the first lookup, another non-null name throws; null is
		// always accepted.
		if (nativeLibName != null && FileFactory.nativeLibName != null) {
			throw new IllegalStateException(
					"Can't set the library name after it has been set once!");
		}
		FileFactory.nativeLibName = nativeLibName;
	}

	public static FileFactory getFileFactory() {
		if (singleton == null) {
			try {
				System.loadLibrary(getNativeLibName());
				singleton = new FileFactory();
			} catch (UnsatisfiedLinkError ule) {
				singleton = new FileFactory();
				singleton.useJavaFile = true;
			}
		}
		return singleton;
	}

	private static String getNativeLibName() {
		if (nativeLibName == null) {
			nativeLibName = System.getProperty(NATIVE_LIB_NAME_PROP);
			if (nativeLibName == null) {
				nativeLibName = NATIVE_LIB_NAME_DEFAULT;
			}
		}
		return nativeLibName;
	}

	public JavaDefaultFile getFile(String path) {
		if (useJavaFile) {
			return new JavaDefaultFile(path);
		} else {
			System.loadLibrary(getNativeLibName());
			return new NativeFile(path);
		}
	}
}
