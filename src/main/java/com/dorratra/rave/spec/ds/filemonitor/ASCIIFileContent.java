package com.dorratra.rave.spec.ds.filemonitor;

import com.dorratra.rave.spec.IDataSourceInstance;

/**
 * Marks file content as text. It adds no state or behaviour of its own, so every field, the
 * serialized form and equality come from FileContent.
 */
public class ASCIIFileContent extends FileContent
{
   private static final long serialVersionUID = 1L;
   
   /**
    * Necessary for the factory. Set state using Externalizable.
    * DO NOT ALLOW CONSTRUCTION FROM OUTSIDE THE SPEC!
    */
   public ASCIIFileContent()
   {
   }

   /**
    * Construct the node containing the entire file contents. The canonical FQN is set
    * from the name value if it is not null.  Otherwise, the FQN is set to the empty String.
    * This constructor is intended to be used by implementors MUST only be called by the spec
    */
   public ASCIIFileContent(final IDataSourceInstance dataSourceInstance, final String name, final String owner,
                            final FileContentValue value, final long changeTimestamp, final long size)
   {
      // The summary is built from name, owner, timestamp and size, and the value becomes the
      // resource value; name must be non-null because the summary interns it.
      super(dataSourceInstance, name, owner, value, changeTimestamp, size);
   }

   /**
    * Construct the node containing the file metadata. The canonical FQN is set
    * from the name value if it is not null.  Otherwise, the FQN is set to the empty String.
    * This constructor is intended to be used by implementors MUST only be called by the spec
    */
   public ASCIIFileContent(final IDataSourceInstance dataSourceInstance, final String name, final String owner, final long changeTimestamp, final long size)
   {
      // No value is stored, so getResourceValue returns null for content built this way.
      super(dataSourceInstance, name, owner, changeTimestamp, size);
   }

   /**
    * Construct the node containing the entire file contents. The canonical FQN is set
    * from the name value if it is not null.  Otherwise, the FQN is set to the empty String.
    * This constructor is intended to be used by implementors MUST only be called by the spec
    */
   public ASCIIFileContent(final IDataSourceInstance dataSourceInstance, final String name, final String owner,
                            final FileContentValue value, final long changeTimestamp, final long size, final byte[] digest)
   {
      // A null digest leaves hasDigest false, the same as the constructor without a digest.
      super(dataSourceInstance, name, owner, value, changeTimestamp, size, digest);
   }

   /**
    * Construct the node containing the file metadata. The canonical FQN is set
    * from the name value if it is not null.  Otherwise, the FQN is set to the empty String.
    * This constructor is intended to be used by implementors MUST only be called by the spec
    */
   public ASCIIFileContent(final IDataSourceInstance dataSourceInstance, final String name, final String owner, final long changeTimestamp, final long size, final byte[] digest)
   {
      // The digest array is held by the summary as passed in, so later changes to it alter digest
      // equality.
      super(dataSourceInstance, name, owner, changeTimestamp, size, digest);
   }
}
