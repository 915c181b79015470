/*
 * Represents one change to an entry inside a zip file. The static factories pick a private
 * subclass for add, modify or delete, and callers test the kind through isAdd, isModify and
 * isDelete, each of which is true only on its matching subclass. Only the entry's file name is
 * stored and written; the kind travels as the concrete class when the object is externalized.
 */
package com.dorratra.rave.spec.ds.filemonitor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

/**
 * Base class to be used for deleted, newly added, or modified entries within a zip file.
 *
 */
public abstract class AZipEntryChange implements Serializable, Externalizable
{
   private static final long serialVersionUID = 1L;

   private String     fileName;

   /**
    * Must stay public, because externalization creates the object through this constructor and
    * then calls readExternal to fill in the name.
    */
   public AZipEntryChange()
   {
      // For Externalizable
   }

   private AZipEntryChange(final String fileName)
   {
      this.fileName = fileName;
   }

   public void writeExternal(final ObjectOutput oo) throws IOException
   {
      oo.writeUTF(this.fileName);
   }

   public void readExternal(final ObjectInput oi) throws IOException
   {
      // The name is interned so that repeated entry names read from a stream share one String
      // instance.
      this.fileName = oi.readUTF().intern();
   }

   public static AZipEntryChange getDeletionEntry(final String fileName)
   {
      return new ZipEntryDelete(fileName);
   }

   public static AZipEntryChange getAdditionEntry(final String fileName)
   {
      return new ZipEntryAdd(fileName);
   }

   public static AZipEntryChange getModificationEntry(final String fileName)
   {
      return new ZipEntryModify(fileName);
   }

   public String getFileSpec()
   {
      return this.fileName;
   }

   /**
    * The three kind tests all default to false here. Each private subclass overrides exactly one
    * of them, so an entry answers true to only one.
    */
   public boolean isAdd()
   {
      return false;
   }

   public boolean isModify()
   {
      return false;
   }

   public boolean isDelete()
   {
      return false;
   }

   private static class ZipEntryAdd extends AZipEntryChange
   {
      private static final long serialVersionUID = 1L;

      public ZipEntryAdd()
      {
         // For Externalizable
      }

      private ZipEntryAdd(final String fileName)
      {
         super(fileName);
      }

      @Override
      public boolean isAdd()
      {
         return true;
      }
   }

   private static class ZipEntryModify extends AZipEntryChange
   {
      private static final long serialVersionUID = 1L;

      public ZipEntryModify()
      {
         // For Externalizable
      }

      private ZipEntryModify(final String fileName)
      {
         super(fileName);
      }

      @Override
      public boolean isModify()
      {
         return true;
      }
   }

   private static class ZipEntryDelete extends AZipEntryChange
   {
      private static final long serialVersionUID = 1L;

      public ZipEntryDelete()
      {
         // For Externalizable
      }

      private ZipEntryDelete(final String fileName)
      {
         super(fileName);
      }

      @Override
      public boolean isDelete()
      {
         return true;
      }
   }
}
