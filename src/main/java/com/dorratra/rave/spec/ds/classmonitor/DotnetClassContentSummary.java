/*
 * Describes a .NET class as ClassContentSummary does, and adds the path and version of the
 * assembly it came from. It calls only the no-argument parent constructor and keeps its own copies
 * of name, size, digest and data source instance. Every accessor it overrides, along with equals,
 * hashCode and the serialized form, uses those copies. The serialized form puts the path and
 * version before the parent's layout, and equality also requires matching assembly paths.
 */
package com.dorratra.rave.spec.ds.classmonitor;

import com.dorratra.rave.spec.Digest;
import com.dorratra.rave.spec.IContentMetadataItem;
import com.dorratra.rave.spec.IContentSummary;
import com.dorratra.rave.spec.IDataSourceInstance;
import com.dorratra.rave.spec.SimpleContentMetadataItem;
import com.dorratra.util.HashCodeUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class DotnetClassContentSummary extends ClassContentSummary implements IContentSummary, Externalizable {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared empty metadata for any summary with a negative size; these constants shadow the
	 * parent's constants of the same values.
	 */
	private static final IContentMetadataItem[] EMPTY_CONTENT_METADATA_ARRAY = new IContentMetadataItem[0];

	static final String CLASS_DIGEST = "Class Digest";
	static final String CURRENT_SIZE = "Class Size";
	
	/**
	 * Both stay null unless the six-argument constructor is used. writeExternal writes a null one
	 * as an empty string.
	 */
	private String assemblyPath = null;
	private String assemblyVersion = null;	

	/**
	 * These shadow the parent's private fields of the same names, which stay unset. The inherited
	 * getResourceOwner returns null regardless.
	 */
	private String className;
	private IDataSourceInstance dsInstance;

	private long size; // class content size
	private Digest digest;

	private transient IContentMetadataItem[] metadataContent;

	public DotnetClassContentSummary() {
		super();
	}

	/**
	 * Leaves assemblyPath and assemblyVersion null, which writeExternal writes as empty strings.
	 */
	public DotnetClassContentSummary(String className, long size, byte[] digest, IDataSourceInstance dsinstance) {
		super();
		this.className = className;
		this.dsInstance = dsinstance;
		this.size = size;
		this.digest = new Digest(digest);
	}

	public DotnetClassContentSummary(String assemblyPath, String version, String className, long size, byte[] digest, IDataSourceInstance dsinstance) {
		super();
		this.className = className;
		this.dsInstance = dsinstance;
		this.size = size;
		this.digest = new Digest(digest);
		this.assemblyPath = assemblyPath;
		this.assemblyVersion = version;
	}

	public long getChangeTimestamp() {
		return -1;
	}

	/**
	 * Returns the bare class name; the assembly path and version are not folded into it.
	 */
	public String getResourceName() {
		String strFullName = className;
		return strFullName;
	}

	public boolean hasMetadata() {
		return true;
	}

	public String getDigestString() {
		return digest.toString();
	}

	/**
	 * Same layout as the parent: digest at index 0 and size at index 1, or no items for a negative
	 * size, so ClassContentChange can pair this summary with another.
	 */
	public IContentMetadataItem[] getMetadata() {
		if (metadataContent == null) {
			if (size < 0) {
				metadataContent = EMPTY_CONTENT_METADATA_ARRAY;	
			} else {
				metadataContent = new IContentMetadataItem[2];
				metadataContent[1] = new SimpleContentMetadataItem(CURRENT_SIZE, Long.toString(size));
				metadataContent[0] = new SimpleContentMetadataItem(CLASS_DIGEST, digest.toString());
			}
		}
		return metadataContent;
	}

	public IDataSourceInstance getDataSourceInstance() {
		return dsInstance;
	}

	public byte[] getDigest() {
		return digest.getBytes();
	}

	public long getSize() {
		return size;
	}

	/**
	 * Layout: path, version, class name, marker 1, data source instance, digest, size.
	 * readExternal reads in exactly this order.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(assemblyPath == null ? "" : assemblyPath);
		out.writeUTF(assemblyVersion == null ? "" : assemblyVersion);
		out.writeUTF(className);
		// format version, checked in readExternal
		out.writeLong(1);

		// NOTE: if this changes, update the serial version UID. 
		out.writeObject(dsInstance);

		out.writeObject(digest);

		out.writeLong(size);
	}

	/**
	 * A path or version that was written as an empty string for null comes back as an empty
	 * string, not null, and equals then treats it as a non-null path. Any marker other than 1
	 * raises ClassNotFoundException.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		assemblyPath = in.readUTF();
		assemblyVersion = in.readUTF();
		
		className = in.readUTF();
		long oiLong = in.readLong();
		Object object = new Long(oiLong);
		if (object instanceof Long) {
			long serialUID = ((Long)object).longValue(); 
			if (serialUID == 1) {
				dsInstance = (IDataSourceInstance) in.readObject();
			}
			else {
				throw new ClassNotFoundException("Unknown serialVersionUID for ClassContentSummary: " + serialUID);
			}
		}
		else if (object instanceof IDataSourceInstance) {
			dsInstance = (IDataSourceInstance)object; 
		}		

		digest = (Digest) in.readObject();
		size = in.readLong();
	}

	/**
	 * Adds the assembly path to the parent's hash inputs. The version and digest stay out of the
	 * hash, and equals compares path, name, instance, size and digest but never the version.
	 */
	@Override
	public int hashCode() {
		int code = HashCodeUtils.accumulateHashCode(dsInstance.hashCode(), className);
		code = HashCodeUtils.accumulateHashCode(code, size);
		code = HashCodeUtils.accumulateHashCode(code, assemblyPath);
		return code;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		// Only another DotnetClassContentSummary can match, so this method never returns true for
		// a plain ClassContentSummary.
		if (other instanceof DotnetClassContentSummary) {
			DotnetClassContentSummary otherClassContentSummary = (DotnetClassContentSummary)other;

			boolean result = true;
			// A null path matches only a null path on the other side.
			if (assemblyPath != null) {
				result = assemblyPath.equals(otherClassContentSummary.assemblyPath);
			} else {
				result = otherClassContentSummary.assemblyPath == null;
			}			

			if( result )
			{
				result = className.equals(otherClassContentSummary.className) &&
						 dsInstance.equals(otherClassContentSummary.dsInstance) &&
						 size == otherClassContentSummary.size &&
						 digest.equals(otherClassContentSummary.digest);
			}
			
			return result;			
		} 
		else {
			return false;
		}
	}
	
	public String getAssemblyPath() {
		return assemblyPath;
	}


	public String getAssemblyVersion() {
		return assemblyVersion;
	}
}
