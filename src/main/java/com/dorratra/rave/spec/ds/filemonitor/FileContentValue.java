/*
 * Holds a file's complete content as a byte array and converts it to and from text using the UTF8
 * encoding. It serializes as a length-prefixed block of bytes, and offers the full text, a
 * 100-character preview and a one-line preview.
 */
package com.dorratra.rave.spec.ds.filemonitor;

import com.dorratra.rave.spec.IContentValue;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.UnsupportedEncodingException;

public class FileContentValue implements IContentValue, Externalizable
{
   public static final String DEFAULT_ENCODING = "UTF8";
   
   private static final long serialVersionUID = 1L;

   
   private byte[] completeContent;

   /**
    * Necessary for Externalizable
    */
   public FileContentValue()
   {
   }

   public FileContentValue(final byte[] content)
   {
      // Null is rejected here. The array is kept as given, so getItemContentData returns that same
      // array.
      if (content == null)
      {
         throw new IllegalArgumentException("Content must not be null!");
      }

      this.completeContent = content;
   }
   
   public FileContentValue(final String content)
   {
      // The text is encoded as UTF8 before the null check, so a null String throws
      // NullPointerException in getBytes instead of IllegalArgumentException.
      this(FileContentValue.getBytes(content));
   }

   public void writeExternal(final ObjectOutput oo) throws IOException
   {
      // readExternal reads this int first to size its array, then readFully fills exactly that
      // many bytes.
      oo.writeInt(this.completeContent.length);
      oo.write(this.completeContent);
   }

   public void readExternal(final ObjectInput oi) throws IOException
   {
      final int length = oi.readInt();
      this.completeContent = new byte[length];
      oi.readFully(this.completeContent);
   }

   private static final byte[] getBytes(final String content)
   {
      try
      {
         return content.getBytes(FileContentValue.DEFAULT_ENCODING);
      }
      catch (final UnsupportedEncodingException ex)
      {
         throw new RuntimeException("Unexpected encoding exception!" + ex.getMessage());
      }
   }
   
   public byte[] getItemContentData()
   {
      return this.completeContent;
   }
  
   public String toShortString()
   {
      String string = "";
      if (this.completeContent.length != 0)
      {
         try
         {
            string = new String(this.completeContent, FileContentValue.DEFAULT_ENCODING);
         }
         catch (final UnsupportedEncodingException ex)
         {
            throw new RuntimeException("This should never happen..." + ex.getMessage());
         }
      }
      // Keeps at most the first 100 decoded chars; for example, a 250-char text yields chars 0 to
      // 99, and empty content yields an empty string.
      return string.substring(0, Math.min(100, string.length()));
   }
   
   @Override
   public String toString()
   {
      // Newlines become spaces so that the preview fits on one line.
      return this.toShortString().replace('\n', ' ');
   }

   public String getStringValue()
   {
      try
      {
         return new String(this.completeContent, FileContentValue.DEFAULT_ENCODING);
      }
      catch (final UnsupportedEncodingException ex)
      {
         throw new RuntimeException("This should never happen..." + ex.getMessage());
      }
   }
}
