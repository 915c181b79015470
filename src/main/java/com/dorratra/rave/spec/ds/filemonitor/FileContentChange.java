/*
 * Pairs an earlier and a later snapshot of the same file with the time the change was detected,
 * and describes the difference as metadata items. FileContent.getChange builds it after checking
 * the prior content's type, and the constructor then checks that both snapshots name the same
 * resource. getContentMetadataChange derives the size and digest changes lazily.
 */
package com.dorratra.rave.spec.ds.filemonitor;

import com.twmacinta.util.MD5;
import com.dorratra.rave.spec.IContent;
import com.dorratra.rave.spec.IContentChange;
import com.dorratra.rave.spec.IContentMetadataItemChange;
import com.dorratra.rave.spec.InvalidContent;
import com.dorratra.rave.spec.SimpleContentMetadataItemChange;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class FileContentChange implements IContentChange, Externalizable
{
   private static final long serialVersionUID = 1L;
   
   private FileContent previousContent;
   private FileContent laterContent;
   /**
    * Transient cache that writeExternal does not write, so it is rebuilt on the first request
    * after deserialization.
    */
   private transient IContentMetadataItemChange[] metadataChange;
   private long changeDetectionTime;
   
   public FileContentChange()
   {
   }

   public FileContentChange(final long changeDetectionTime, final FileContent previousContent, final FileContent laterContent)
         throws InvalidContent
   {
      // Resource names must match exactly; for example, comparing a.txt with A.txt throws
      // InvalidContent. A null content argument throws NullPointerException here.
      if (!previousContent.getContentSummary().getResourceName().equals(laterContent.getContentSummary().getResourceName()))
      {
         throw new InvalidContent("Not same resources! Prior: " + previousContent.getContentSummary().getResourceName() +
                                                 "; Later: " + laterContent.getContentSummary().getResourceName());
      }

      this.previousContent = previousContent;
      this.laterContent = laterContent;
      this.changeDetectionTime = changeDetectionTime;
   }

   public void writeExternal(final ObjectOutput oo) throws IOException
   {
      // readExternal reads these three values in this same order, so the two methods must change
      // together.
      oo.writeObject(this.previousContent);
      oo.writeObject(this.laterContent);
      oo.writeLong(this.changeDetectionTime);
   }

   public void readExternal(final ObjectInput oi) throws ClassNotFoundException, IOException
   {
      this.previousContent = (FileContent)oi.readObject();
      this.laterContent = (FileContent)oi.readObject();
      this.changeDetectionTime = oi.readLong();
   }

   public boolean hasMetadata()
   {
      return true;
   }

   public IContentMetadataItemChange[] getContentMetadataChange()
   {
      if (this.metadataChange == null)
      {
         int numItems = 1;
         // A digest row is added when either side has a digest, and the side without one shows as
         // an empty string. For example, sizes 100 then 120 with a digest only on the later file
         // give two items: File Size from 100 to 120, and Digest from empty to the later hex
         // string.
         if (this.previousContent.hasDigest() || this.laterContent.hasDigest())
         {
            numItems = 2;
         }
         this.metadataChange = new IContentMetadataItemChange[numItems];
         this.metadataChange[0] = new SimpleContentMetadataItemChange(FileContentSummary.CURRENT_SIZE, Long.toString(this.previousContent.getSize()), Long.toString(this.laterContent.getSize()));
         if (numItems == 2)
         {
            String previous = "";
            String later = "";
            if (this.previousContent.hasDigest())
            {
               previous = MD5.asHex(this.previousContent.getDigest());
            }
            if (this.laterContent.hasDigest())
            {
               later = MD5.asHex(this.laterContent.getDigest());
            }
            this.metadataChange[1] = new SimpleContentMetadataItemChange(FileContentSummary.DIGEST_STRING, previous, later);
         }
      }
      return this.metadataChange;
   }

   public IContent getPreviousContent()
   {
      return this.previousContent;
   }

   public IContent getLaterContent()
   {
      return this.laterContent;
   }

   public long getChangeDetectionTime()
   {
      return this.changeDetectionTime;
   }
}
