/*
 * Represents one monitored class as a summary plus optional raw bytes, and passes every identity
 * and metadata query on to the summary. The summary is a plain ClassContentSummary for Java
 * classes, or a DotnetClassContentSummary when an assembly path and version are given; the rest of
 * the class treats both alike. getChange pairs this content with an earlier ClassContent into a
 * ClassContentChange. writeExternal and readExternal carry the summary and the value as objects,
 * in a fixed order.
 */
package com.dorratra.rave.spec.ds.classmonitor;

import com.dorratra.rave.spec.IContent;
import com.dorratra.rave.spec.IContentChange;
import com.dorratra.rave.spec.IContentMetadataItem;
import com.dorratra.rave.spec.IContentSummary;
import com.dorratra.rave.spec.IContentValue;
import com.dorratra.rave.spec.IDataSourceInstance;
import com.dorratra.rave.spec.InvalidContent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ClassContent implements IContent, Externalizable {

	private static final long serialVersionUID = 1L;

	private ClassContentSummary summary;
	private ClassContentValue value;

	public ClassContent() {
		super();
	}

	public ClassContent(String className, long size, byte[] digest, IDataSourceInstance dsinstance) {
		super();
		this.summary = new ClassContentSummary(className, size, digest, dsinstance);
	}

	public ClassContent(String className, ClassContentValue value, long size, byte[] digest, IDataSourceInstance dsinstance) {
		this(className, size, digest, dsinstance);
		this.value = value;
	}

	public ClassContent(String assemblyPath, String version, String className, long size, byte[] digest, IDataSourceInstance dsinstance) {
		super();
		this.summary = new DotnetClassContentSummary(assemblyPath, version, className, size, digest, dsinstance);
	}

	public ClassContent(String assemblyPath, String version, String className, ClassContentValue value, long size, byte[] digest, IDataSourceInstance dsinstance) {
		this(assemblyPath, version, className, size, digest, dsinstance);
		this.value = value;
	}

	public String getResourceName() {
		return summary.getResourceName();
	}

	public String getResourceOwner() {		
		return summary.getResourceOwner();
	}

	public boolean hasMetadata() {		
		return summary.hasMetadata();
	}

	public IContentMetadataItem[] getMetadata() {		
		return summary.getMetadata();
	}

	public IDataSourceInstance getDataSourceInstance() {		
		return summary.getDataSourceInstance();
	}

	/**
	 * Null when one of the constructors without a ClassContentValue was used.
	 */
	public IContentValue getResourceValue() {		
		return value;
	}

	public String getAssemblyPath() {
		return summary.getAssemblyPath();
	}

	public String getAssemblyVersion() {
		return summary.getAssemblyVersion();
	}		
	
	public IContentSummary getContentSummary() {
		return summary;
	}

	/**
	 * Only another ClassContent can be compared; anything else raises InvalidContent before a
	 * change is built. This content becomes the later side of the change and priorContent the
	 * previous side.
	 */
	public IContentChange getChange(long changeDetectionTime, IContent priorContent) throws InvalidContent {
		if (!(priorContent instanceof ClassContent)) {
			throw new InvalidContent("Not same type content! This: " + ClassContent.class.getName() + "; prior content: " + priorContent.getClass().getName());
		}
		ClassContent priorClass = (ClassContent)priorContent;
		return new ClassContentChange(this, priorClass, changeDetectionTime);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// NOTE: if this changes, update the serial version UID. 
		out.writeObject(summary);
		out.writeObject(value);
	}
	/**
	 * Reads back in the order written. Because the summary was written as an object, its concrete
	 * class, plain or .NET, is restored, and both kinds pass the ClassContentSummary cast.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		summary = (ClassContentSummary) in.readObject();
		value = (ClassContentValue) in.readObject();
	}

	/**
	 * Identity rests on the summary alone. The raw bytes in value take no part in hashCode or
	 * equals, so two contents with equal summaries but different bytes count as equal.
	 */
	@Override
	public int hashCode() {
		return summary.hashCode();
	}


	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		if (other instanceof ClassContent) {
			ClassContent otherContent = (ClassContent)other;
			return summary.equals(otherContent.summary);
		} 
		else {
			return false;
		}
	}

}
