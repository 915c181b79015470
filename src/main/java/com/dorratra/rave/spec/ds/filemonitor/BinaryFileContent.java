package com.dorratra.rave.spec.ds.filemonitor;

import com.dorratra.rave.spec.IDataSourceInstance;

/**
 * Marks file content as binary. All fields, the serialized form and equality are inherited, so
 * binary and text content with equal summaries compare equal.
 */
public class BinaryFileContent extends FileContent
{
   private static final long serialVersionUID = 1L;
   
   /**
    * Necessary for the factory. Set state using Externalizable.
    * DO NOT ALLOW CONSTRUCTION FROM OUTSIDE THE SPEC!
    */
   public BinaryFileContent()
   {
   }

   /**
    * Construct the node containing the entire file contents. The canonical FQN is set
    * from the name value if it is not null.  Otherwise, the FQN is set to the empty String.
    * This constructor is intended to be used by implementors MUST only be called by the spec
    */
   public BinaryFileContent(final IDataSourceInstance dataSourceInstance, final String name, final String owner,
                             final FileContentValue value, final long changeTimestamp, final long size)
   {
      // The name must be non-null because the summary interns it.
      super(dataSourceInstance, name, owner, value, changeTimestamp, size);
   }

   /**
    * Construct the node containing the file metadata. The canonical FQN is set
    * from the name value if it is not null.  Otherwise, the FQN is set to the empty String.
    * This constructor is intended to be used by implementors MUST only be called by the spec
    */
   public BinaryFileContent(final IDataSourceInstance dataSourceInstance, final String name, final String owner, 
                            final long changeTimestamp, final long size)
   {
      // No value is kept, so getResourceValue returns null.
      super(dataSourceInstance, name, owner, changeTimestamp, size);
   }

   /**
    * Construct the node containing the file digest. The canonical FQN is set
    * from the name value if it is not null.  Otherwise, the FQN is set to the empty String.
    * This constructor is intended to be used by implementors MUST only be called by the spec
    */
   public BinaryFileContent(final IDataSourceInstance dataSourceInstance, final String name, final String owner,
                             final FileContentValue value, final long changeTimestamp, final long size, final byte[] digest)
   {
      // The digest is kept as passed in, and equality compares its bytes.
      super(dataSourceInstance, name, owner, value, changeTimestamp, size, digest);
   }

   /**
    * Construct the node containing the file metadata. The canonical FQN is set
    * from the name value if it is not null.  Otherwise, the FQN is set to the empty String.
    * This constructor is intended to be used by implementors MUST only be called by the spec
    */
   public BinaryFileContent(final IDataSourceInstance dataSourceInstance, final String name, final String owner,
                            final long changeTimestamp, final long size, final byte[] digest)
   {
      // Passing a null digest gives the same state as the constructor without a digest.
      super(dataSourceInstance, name, owner, changeTimestamp, size, digest);
   }
}
