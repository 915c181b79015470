/*
 * Records a detected change between an earlier and a later ClassContent, together with the time it
 * was detected. Instances come from ClassContent.getChange, which uses the package-private
 * constructor; the public no-argument constructor serves Externalizable reading. The per-item
 * metadata comparison is built lazily on first request and held in a transient field, so a
 * deserialized change rebuilds it.
 */
package com.dorratra.rave.spec.ds.classmonitor;

import com.dorratra.rave.spec.IContent;
import com.dorratra.rave.spec.IContentChange;
import com.dorratra.rave.spec.IContentMetadataItem;
import com.dorratra.rave.spec.IContentMetadataItemChange;
import com.dorratra.rave.spec.SimpleContentMetadataItemChange;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ClassContentChange implements IContentChange, Externalizable {

	private static final long serialVersionUID = 1L;
	
	private ClassContent laterContent;
	private ClassContent previousContent;
	private long detectionTime;

	private transient IContentMetadataItemChange[] metadataChange;

	public ClassContentChange() {
		super();
	}
	
	ClassContentChange(ClassContent content, ClassContent priorContent, long detectionTime) {
		super();
		this.laterContent = content;
		this.previousContent = priorContent;		
		this.detectionTime = detectionTime;		
	}

	public boolean hasMetadata() {
		return true;
	}

	/**
	 * Pairs metadata items by index, so both contents must yield arrays of the same length with
	 * the same names in the same slots. The summaries supply the digest at index 0 and the size at
	 * index 1, or an empty array for a negative size. Example: a prior size of 10 and a later size
	 * of 12 give a "Class Size" item changing from "10" to "12".
	 */
	public IContentMetadataItemChange[] getContentMetadataChange() {
		if (metadataChange == null) {
			IContentMetadataItem[] prevMetadata = previousContent.getMetadata();
			IContentMetadataItem[] laterMetadata = laterContent.getMetadata();
			Assertion.wilyAssert(prevMetadata.length == laterMetadata.length);
			metadataChange = new SimpleContentMetadataItemChange[prevMetadata.length];
			for (int i = 0; i < prevMetadata.length; i++) {
				Assertion.wilyAssert(prevMetadata[i].getItemName().equals(laterMetadata[i].getItemName()));
				metadataChange[i] = new SimpleContentMetadataItemChange(prevMetadata[i].getItemName(), prevMetadata[i].getItemValue().toString(), laterMetadata[i].getItemValue().toString());
			}			
		}
		return metadataChange;
	}

	public IContent getPreviousContent() {
		return previousContent;
	}

	public IContent getLaterContent() {
		return laterContent;
	}

	public long getChangeDetectionTime() {
		return detectionTime;
	}

	/**
	 * readExternal must read these in the same order: detection time, later content, previous
	 * content.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeLong(detectionTime);
		out.writeObject(laterContent);
		out.writeObject(previousContent);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		detectionTime = in.readLong();
		laterContent = (ClassContent)in.readObject();
		previousContent = (ClassContent)in.readObject();
	}

}
