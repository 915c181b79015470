/*
 * Interns class identities so that equal specs share one instance. A spec holds a simple class
 * name, a package, an optional spec for the class of the defining loader, and an optional assembly
 * path and version. Loader specs are built recursively from the loader's class and that class's
 * own loader, so a spec describes a chain that ends at a class with no loader. Instances read back
 * from a stream are re-interned through readResolve.
 */
package com.dorratra.rave.agent.ds.classmonitor;

import com.dorratra.util.HashCodeUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.util.HashMap;
import java.util.Objects;

/**
 * The class specification is used to uniquely identify each class as it is loaded
 */
class ClassSpec implements Externalizable {
	private static final long serialVersionUID = 1L;
	/**
	 * Raw map that serves as the intern table, with each spec as both key and value; every access
	 * synchronizes on the map itself.
	 */
	private static HashMap classSpecs = new HashMap() ;
	protected String className ;
	protected String packageName ;
	protected ClassSpec classloaderSpec;
	protected String assemblyPath;
	protected String assemblyVersion;
	
	public ClassSpec() {
		// constructor is parameter-less for de-serialization.
	}

	/**
	 * Splits at the last dot, so "a.b.C" gives package "a.b" and class "C", and a name with no dot
	 * gets an empty package. A null loader leaves the loader spec null.
	 */
	protected ClassSpec(String className, ClassLoader loader) {
		int classNameSeparatorIdx = className.lastIndexOf('.') ;
		if (classNameSeparatorIdx != -1) {
			this.className = className.substring(classNameSeparatorIdx + 1).intern();
			this.packageName = className.substring(0, classNameSeparatorIdx).intern();
		} else {
			this.className = className;
			this.packageName = "".intern();
		}
		this.classloaderSpec = loader == null ? null : getClassSpec(loader.getClass().getName(), loader.getClass().getClassLoader());
	}
	
	public final static ClassSpec getClassSpec( String className, ClassLoader classLoader ) {
		ClassSpec cSpecCp = new ClassSpec(className, classLoader);
		return getClassSpec(cSpecCp);
	}

	/**
	 * The assembly fields are set before interning because equals compares them; if they were set
	 * afterwards the lookup could return a spec without them.
	 */
	public final static ClassSpec getClassSpec(String assemblyPath, String version, String className, ClassLoader classLoader ) {
		ClassSpec cSpecCp = new ClassSpec(className, classLoader);
		cSpecCp.assemblyPath = assemblyPath;
		cSpecCp.assemblyVersion = version;
		return getClassSpec(cSpecCp);
	}
	
	/**
	 * Returns an existing equal spec or stores the candidate; lookup and insert share one lock, so
	 * two threads cannot intern different instances of the same spec.
	 */
	private final static ClassSpec getClassSpec(ClassSpec cSpecCp) {
		synchronized (classSpecs) {
		ClassSpec cSpec = (ClassSpec) classSpecs.get(cSpecCp);

		if (cSpec != null) {
			return cSpec;
		}

		classSpecs.put(cSpecCp, cSpecCp);

		return cSpecCp;
		}
	}
	
	public String getFullName() {
		return getFullName(0);
	}
	
	public String getFullName(int instanceId) {
		return getFullName(new StringBuffer(), this, instanceId).toString();
	}
	
	/**
	 * For class C in a.b with instance 3, loaded by loader class L in package x, this gives
	 * "a.b.C:3 [x.L] ". Loader specs are always printed with instance 0, and an empty package
	 * prints as ".C".
	 */
	private static StringBuffer getFullName(StringBuffer buffer, ClassSpec cSpec, int instanceId) {
		buffer.append(cSpec.packageName).append('.').append(cSpec.className);
		if (instanceId != 0) {
			buffer.append(":").append(instanceId);
		}
		if (cSpec.classloaderSpec != null) {
			getFullName(buffer.append(" ["), cSpec.classloaderSpec, 0).append("] ") ;
		}
		return buffer;
	}
	
	/**
	 * The hash uses only the package, class and loader spec; equals also compares the assembly
	 * fields, so specs that differ only there share a hash.
	 */
	public int hashCode() {
		// The loader spec's hash recurses through the whole loader chain.
		int code = HashCodeUtils.accumulateHashCode(this.packageName.hashCode(), this.className);
		if (this.classloaderSpec != null) {
			code = HashCodeUtils.accumulateHashCode(code, this.classloaderSpec.hashCode()) ;
		}
		return code;
	}

	/**
	 * Assembly path and version are compared null-safely; the loader specs must both be null or be
	 * equal, and that comparison also recurses.
	 */
	public boolean equals(Object other) {
		if (other == this) return true ;
		if (other instanceof ClassSpec) {
			ClassSpec otherSpec = (ClassSpec) other;
			if (otherSpec.className.equals(this.className) && otherSpec.packageName.equals(this.packageName)
					&& Objects.equals(otherSpec.assemblyPath, this.assemblyPath) && Objects.equals(otherSpec.assemblyVersion, this.assemblyVersion)) {
				if (this.classloaderSpec == null) {
					return otherSpec.classloaderSpec == null;
				}
				else {
					return this.classloaderSpec.equals(otherSpec.classloaderSpec);
				}
			}
		}
		return false ;
	}

	public String toString() {
		String str = "";
		str += getFullName();
		return getFullName();
	}
	
	/**
	 * Swaps each deserialized spec for the interned instance, registering the new one if no equal
	 * spec exists yet.
	 */
	private Object readResolve() throws ObjectStreamException {
		return getClassSpec(this);
	}
	
	public String getAssemblyPath() {
		return this.assemblyPath;
	}

	public String getAssemblyVersion() {
		return this.assemblyVersion;
	}

	/**
	 * This reads the shared table copy from the stream and discards it, leaving the static map in
	 * place; the read order must match writeExternal.
	 */
	public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException {
		// The assembly fields are not in the stream, so a deserialized spec has a null assembly
		// path and version.
		this.packageName = oi.readUTF();
		this.className = oi.readUTF();
		oi.readObject();
		this.classloaderSpec = (ClassSpec)oi.readObject();
	}

	/**
	 * Written order is package, class, the whole intern table under its lock, then the loader
	 * spec, whose own writeExternal nests the same way.
	 */
	public void writeExternal(ObjectOutput oo) throws IOException {
		oo.writeUTF(this.packageName);
		oo.writeUTF(this.className);
		
		synchronized (classSpecs) {
			oo.writeObject(classSpecs);
		}
		oo.writeObject(this.classloaderSpec);
	}
}
