package com.dorratra.rave.spec.ds.filemonitor;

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

/**
 * Pairs a file's summary (name, owner, timestamp, size, digest) with an optional content value.
 * Identity, hashing and metadata all come from the summary.
 */
public class FileContent
   implements IContent, Externalizable
{
   private static final long serialVersionUID = 1L;
   
   private IContentValue                  itemContentValue;
   private FileContentSummary             contentSummary;

   /**
    * Necessary for Externalizable
    */
   public FileContent()
   {
   }

   /**
    * Construct the node containing the entire file contents. The canonical FQN is set
    * from the name value if it is not null.  Otherwise, the FQN is set to the empty String.
    * This constructor is intended to be used by implementors MUST only be called by the spec
    */
   public FileContent(final IDataSourceInstance dataSourceInstance, final String name, final String owner, final FileContentValue value,
               final long changeTimestamp, final long size)
   {
      this.contentSummary = new FileContentSummary(dataSourceInstance, name, owner, changeTimestamp, size);
      this.itemContentValue = value;
   }

   /**
    * Construct the node containing the file metadata. The canonical FQN is set
    * from the name value if it is not null.  Otherwise, the FQN is set to the empty String.
    * This constructor is intended to be used by implementors MUST only be called by the spec
    */
   public FileContent(final IDataSourceInstance dataSourceInstance, final String name, final String owner, final long changeTimestamp, final long size)
   {
      this.contentSummary = new FileContentSummary(dataSourceInstance, name, owner, changeTimestamp, size);
   }

   /**
    * Construct the node containing the file digest. The canonical FQN is set
    * from the name value if it is not null.  Otherwise, the FQN is set to the empty String.
    * This constructor is intended to be used by implementors MUST only be called by the spec
    */
   public FileContent(final IDataSourceInstance dataSourceInstance, final String name, final String owner, final FileContentValue value,
               final long changeTimestamp, final long size, final byte[] digest)
   {
      this.contentSummary = new FileContentSummary(dataSourceInstance, name, owner, changeTimestamp, size, digest);
      this.itemContentValue = value;
   }

   /**
    * Construct the node containing the file metadata. The canonical FQN is set
    * from the name value if it is not null.  Otherwise, the FQN is set to the empty String.
    * This constructor is intended to be used by implementors MUST only be called by the spec
    */
   public FileContent(final IDataSourceInstance dataSourceInstance, final String name, final String owner, final long changeTimestamp, final long size, final byte[] digest)
   {
      this.contentSummary = new FileContentSummary(dataSourceInstance, name, owner, changeTimestamp, size, digest);
   }

   public void writeExternal(final ObjectOutput oo) throws IOException
   {
      // The order must match readExternal. The value goes first and may be null.
      oo.writeObject(this.itemContentValue);
      oo.writeObject(this.contentSummary);
   }

   public void readExternal(final ObjectInput oi) throws ClassNotFoundException,
      IOException
   {
      this.itemContentValue = (IContentValue)oi.readObject();
      this.contentSummary = (FileContentSummary)oi.readObject();
   }

   public String getResourceName()
   {
      return this.contentSummary.getResourceName();
   }

   /**
    * Every delegating getter needs a summary, so an instance not built by a constructor or by
    * readExternal throws NullPointerException.
    */
   public boolean hasDigest()
   {
      return this.contentSummary.hasDigest();
   }

   public byte[] getDigest()
   {
      return this.contentSummary.getDigest();
   }
   
   public IContentValue getResourceValue()
   {
      return this.itemContentValue;
   }

   public boolean contentsAvailable()
   {
      // Returns true exactly when a content value is held.
      return this.itemContentValue != null;
   }

   public IDataSourceInstance getDataSourceInstance()
   {
      return this.contentSummary.getDataSourceInstance();
   }

   public IContentSummary getContentSummary()
   {
      return this.contentSummary;
   }

   public IContentChange getChange(final long changeDetectionTime, final IContent priorContent) throws InvalidContent
   {
      // A null prior also fails instanceof, and the message build then throws NullPointerException
      // from getClass.
      if (!(priorContent instanceof FileContent))
      {
         throw new InvalidContent(
            "Not same type content! This: " + FileContent.class.getName() +
                                  "; prior content: " + priorContent.getClass().getName());
      }

      final FileContent priorFile = (FileContent)priorContent;
      // FileContentChange rejects the pair with InvalidContent when the resource names differ.
      return new FileContentChange(changeDetectionTime, priorFile, this);
   }

   /**
    * Equality is based on equality of the content summaries.
    */
   @Override
   public boolean equals(final Object other)
   {
      if (this == other)
      {
         return true;
      }
      // The content value is not compared, so two nodes with equal summaries but different bytes
      // are equal.
      if (other instanceof FileContent)
      {
         final FileContent otherFileContent = (FileContent)other;
         if (this.contentSummary.equals(otherFileContent.contentSummary))
         {
            return true;
         }
      }
      return false;
   }

   @Override
   public int hashCode()
   {
      return this.contentSummary.hashCode();
   }

   public IContentMetadataItem[] getMetadata()
   {
      return this.contentSummary.getMetadata();
   }

   public boolean hasMetadata()
   {
      return this.contentSummary.hasMetadata();
   }

   public String getResourceOwner()
   {
      return this.contentSummary.getResourceOwner();
   }

   public long getLastModifiedTimestamp()
   {
      return this.contentSummary.getLastModifiedTimestamp();
   }

   public long getSize()
   {
      return this.contentSummary.getSize();
   }
}
