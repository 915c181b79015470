/*
 * Describes a Java class by name, byte size and digest, scoped to the data source instance that
 * saw it, and exposes the size and digest as metadata items. Metadata is built once on first
 * request and cached in a transient field. Equality and hashing rest on these same fields. The
 * Externalizable form writes a format marker of 1, and readExternal requires that marker before it
 * reads the rest.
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

public class ClassContentSummary implements IContentSummary, Externalizable {

	private static final long serialVersionUID = 1L;

	/**
	 * Shared by every summary with a negative size and returned as its metadata.
	 */
	private static final IContentMetadataItem[] EMPTY_CONTENT_METADATA_ARRAY = new IContentMetadataItem[0];

	static final String CLASS_DIGEST = "Class Digest";
	static final String CURRENT_SIZE = "Class Size";

	private String className;
	private IDataSourceInstance dsInstance;

	/**
	 * A negative value suppresses all metadata items.
	 */
	private long size; // class content size
	private Digest digest;

	private transient IContentMetadataItem[] metadataContent;

	public ClassContentSummary() {
		super();
	}

	public ClassContentSummary(String className, long size, byte[] digest,
			IDataSourceInstance dsinstance) {
		super();
		this.className = className;
		this.dsInstance = dsinstance;
		this.size = size;
		this.digest = new Digest(digest);
	}

	/**
	 * -1 means no change timestamp is known for class content.
	 */
	public long getChangeTimestamp() {
		return -1;
	}

	public String getResourceName() {
		return className;
	}

	public String getResourceOwner() {
		return null;
	}

	public boolean hasMetadata() {
		return true;
	}

	public String getDigestString() {
		return digest.toString();
	}

	/**
	 * The digest item goes first and the size item second; ClassContentChange relies on this fixed
	 * order to pair items across two summaries.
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
	 * className must not be null, since writeUTF cannot write a null string.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {

		out.writeUTF(className);
		// format version, checked in readExternal
		out.writeLong(1);

		// NOTE: if this changes, update the serial version UID. 
		out.writeObject(dsInstance);

		out.writeObject(digest);

		out.writeLong(size);
	}

	/**
	 * Any marker other than 1 raises ClassNotFoundException before dsInstance, digest and size are
	 * read.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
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
	 * The digest is left out of the hash but checked in equals, so equal summaries still hash
	 * alike. dsInstance must be non-null for both methods.
	 */
	@Override
	public int hashCode() {
		int code = HashCodeUtils.accumulateHashCode(dsInstance.hashCode(), className);
		code = HashCodeUtils.accumulateHashCode(code, size);
		return code;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		if (other instanceof ClassContentSummary) {
			ClassContentSummary otherClassContentSummary = (ClassContentSummary)other;
			return className.equals(otherClassContentSummary.className) &&
				   dsInstance.equals(otherClassContentSummary.dsInstance) &&
				   size == otherClassContentSummary.size &&
				   digest.equals(otherClassContentSummary.digest);
		} 
		else {
			return false;
		}
	}

	/**
	 * Java classes have no assembly, so both assembly accessors return null;
	 * DotnetClassContentSummary overrides them.
	 */
	public String getAssemblyPath() {
			return null;
	}

	public String getAssemblyVersion() {
		return null;
}

	
}
