/*
 * Holds one file's identity and state for change detection: its name, owner, data source instance,
 * last-modified time, size and an optional digest. FileContent wraps one summary and delegates its
 * accessors, equality and hashing to it, while FileContentChange compares two summaries' size and
 * digest. Serialization uses a hand-written, versioned layout whose reader also accepts older
 * layouts. The metadata items are built on first request and cached.
 */
package com.dorratra.rave.spec.ds.filemonitor;

import com.twmacinta.util.MD5;
import com.dorratra.rave.spec.IContentMetadataItem;
import com.dorratra.rave.spec.IContentSummary;
import com.dorratra.rave.spec.IDataSourceInstance;
import com.dorratra.rave.spec.SimpleContentMetadataItem;
import com.dorratra.util.HashCodeUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.util.Arrays;

public class FileContentSummary implements IContentSummary, Externalizable
{
   private static final long serialVersionUID = 2L;

   /**
    * CURRENT_SIZE and DIGEST_STRING name the metadata items built here and in FileContentChange.
    */
   static final String LAST_MODIFIED_TIME = "Last Time Modified";
   static final String CURRENT_SIZE = "File Size";
   static final String DIGEST_STRING = "Digest";

   private static final IContentMetadataItem[] EMPTY_CONTENT_METADATA_ARRAY = new IContentMetadataItem[0];

   private String   fFileName;
   private IDataSourceInstance fDataSourceInstance;
   private String fFileOwner;
   /**
    * Both start at -1; getMetadata treats any negative size as unknown and answers with no items.
    */
   private long lastModifiedTimestamp = -1;
   private long  size               = -1;
   private byte[]   digestByteArray;
   private transient IContentMetadataItem[] metadataContent;
   
   
   /**
    * Necessary for Externalizable interface. DO NOT ALLOW CONSTRUCTION FROM OUTSIDE THE SPEC!
    */
   public FileContentSummary()
   {
      digestByteArray = null;
      metadataContent = null;

      if (lastModifiedTimestamp == size)
      {
         lastModifiedTimestamp = size;
      }
   }

   /**
    * Construct the node containing the file metadata. The canonical FQN is set
    * from the name value if it is not null.  Otherwise, the FQN is set to the empty String.
    * This constructor is intended to be used by implementors MUST only be called by the spec
    */
   FileContentSummary(final IDataSourceInstance dataSourceInstance, final String name, final String owner, final long changeTimestamp, final long size)
   {
      this.fDataSourceInstance = dataSourceInstance;
      // The name is interned so that equal names from many summaries share one String; a null name
      // throws NullPointerException here.
      this.fFileName = name.intern();
      this.lastModifiedTimestamp = changeTimestamp;
      this.fFileOwner = owner;
      this.size = size;
      this.digestByteArray = null;
   }

   /**
    * Construct the node containing the file digest. The canonical FQN is set
    * from the name value if it is not null.  Otherwise, the FQN is set to the empty String.
    * This constructor is intended to be used by implementors MUST only be called by the spec
    */
   FileContentSummary(final IDataSourceInstance dataSourceInstance, final String name, final String owner, final long changeTimestamp, final long size, final byte[] digest)
   {
      this.fDataSourceInstance = dataSourceInstance;
      this.fFileName = name.intern();
      this.fFileOwner = owner;
      this.lastModifiedTimestamp = changeTimestamp;
      this.size = size;
      // The digest array is stored as given, not copied, so later changes by the caller show
      // through getDigest and equals.
      this.digestByteArray = digest;
   }

   public void writeExternal(final ObjectOutput oo) throws IOException
   {
      // Layout: name, format marker string, owner, version long, digest length and bytes, data
      // source instance, timestamp, size. The marker lets readExternal tell this layout from older
      // ones, whose second item is not a String.
      oo.writeUTF(this.fFileName);

      oo.writeObject("FileContentSummary_8.0");

      oo.writeObject(this.fFileOwner);

      oo.writeLong(serialVersionUID);
      // A null digest is written as length 0, and readExternal turns length 0 back into null, so
      // an empty digest array also comes back as null.
      oo.writeInt(this.digestByteArray != null ? this.digestByteArray.length : 0);
      if (this.digestByteArray != null)
      {
         oo.write(this.digestByteArray);
      }

      oo.writeObject(this.fDataSourceInstance);

      oo.writeLong(this.lastModifiedTimestamp);
      oo.writeLong(this.size);
   }

   @SuppressWarnings("boxing")
   public void readExternal(final ObjectInput oi)
   throws IOException, ClassNotFoundException
   {
      this.fFileName  = oi.readUTF().intern();

      Object object = null;
      // The second item decides the layout: a String is taken as the current marker without
      // checking its text, and anything else is read as an older layout without an owner.
      final Object ownerOrSID = oi.readObject();

      if (ownerOrSID instanceof String)
      {
         this.fFileOwner = (String)oi.readObject();

         final long oiLong = oi.readLong();
         object = new Long(oiLong);
      }
      else
      {
         // older format without a file owner
         this.fFileOwner = "";
         object = ownerOrSID;
      }
      // This branch covers the current layout and an older one whose second item was a Long
      // version. The version must be 2, then the digest and data source follow; for example,
      // version 1 throws ClassNotFoundException.
      if (object instanceof Long)
      {
         final Long serialUID = (Long)object;
         if (serialUID != 2)
         {
            throw new ClassNotFoundException("Unknown serialVersionUID for FileContentSummary: " + serialUID);
         }

         final int oiInt = oi.readInt();
         object = new Integer(oiInt);
         final int digestBytes  = (Integer)object;
         if (digestBytes == 0)
         {
            this.digestByteArray = null;
         }
         else
         {
            this.digestByteArray = new byte[digestBytes];
            oi.readFully(this.digestByteArray);
         }

         this.fDataSourceInstance = (IDataSourceInstance)oi.readObject();
      }
      else if (object instanceof IDataSourceInstance)
      {
         this.fDataSourceInstance = (IDataSourceInstance)object;
      }

      this.lastModifiedTimestamp = oi.readLong();
      this.size               = oi.readLong();
   }

   public String getResourceOwner()
   {
      return this.fFileOwner;
   }

   public long getChangeTimestamp()
   {
      return this.lastModifiedTimestamp;
   }

   public String getResourceName()
   {
      return this.fFileName;
   }

   public boolean hasDigest()
   {
      return this.digestByteArray != null;
   }

   public byte[] getDigest()
   {
      return this.digestByteArray;
   }

   public IDataSourceInstance getDataSourceInstance()
   {
      return this.fDataSourceInstance;
   }

   @Override
   public boolean equals(final Object other)
   {
      if (this == other)
      {
         return true;
      }
      if (other instanceof FileContentSummary)
      {
         final FileContentSummary otherFileContentSummary = (FileContentSummary)other;
         // Owner is not part of equality. Name, data source instance, timestamp and size must
         // match; then digests are compared by content, with two missing digests equal and one
         // missing unequal.
         if (this.fFileName.equals(otherFileContentSummary.fFileName) &&
             this.fDataSourceInstance.equals(otherFileContentSummary.fDataSourceInstance) &&
             this.lastModifiedTimestamp == otherFileContentSummary.lastModifiedTimestamp &&
             this.size == otherFileContentSummary.size)
         {
            final byte[] thisDigest = this.digestByteArray;
            final byte[] otherDigest = otherFileContentSummary.digestByteArray;
            if (thisDigest == null)
            {
               if (otherDigest == null)
               {
                  return true;
               }
               return false;
            }
            if (otherDigest == null)
            {
               return false;
            }
            return Arrays.equals(thisDigest, otherDigest);
         }
      }
      return false;
   }

   @Override
   public int hashCode()
   {
      int code = HashCodeUtils.accumulateHashCode(this.fDataSourceInstance.hashCode(), this.fFileName);
      code = HashCodeUtils.accumulateHashCode(code, this.lastModifiedTimestamp);
      code = HashCodeUtils.accumulateHashCode(code, this.size);
      // Only the digest's presence is hashed, not its bytes. Objects that are equal still hash
      // alike, because equal digests are either both present or both absent.
      code = HashCodeUtils.accumulateHashCode(code, this.digestByteArray != null);
      return code;
   }

   public IContentMetadataItem[] getMetadata()
   {
      if (this.metadataContent == null)
      {
         // A negative size yields an empty array. Otherwise, for example, size 2048 with a digest
         // gives two items: File Size "2048" and Digest as the hex text from MD5.asHex.
         if (this.size < 0)
         {
            this.metadataContent = FileContentSummary.EMPTY_CONTENT_METADATA_ARRAY;
         }
         else
         {
            int numItems = 1;
            if (this.digestByteArray != null)
            {
               numItems++;
            }
            this.metadataContent = new IContentMetadataItem[numItems];
            this.metadataContent[0] = new SimpleContentMetadataItem(CURRENT_SIZE, Long.toString(this.size));
            if (this.digestByteArray != null)
            {
               this.metadataContent[1] = new SimpleContentMetadataItem(DIGEST_STRING, MD5.asHex(this.digestByteArray));
            }
         }
      }
      return this.metadataContent;
   }

   public boolean hasMetadata()
   {
      // Always true, even when getMetadata returns an empty array for a negative size.
      return true;
   }

   public long getSize()
   {
      return this.size;
   }

   public long getLastModifiedTimestamp()
   {
      return this.lastModifiedTimestamp;
   }

   /**
    * Re-interns the name after default field reading, keeping the shared-instance rule that the
    * constructors and readExternal follow.
    */
   private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException
   {
      in.defaultReadObject();

      // intern the filename
      //
      fFileName = fFileName.intern();
   }
}
