package com.dorratra.rave.agent.ds.file;

import com.dorratra.rave.agent.ds.file.fileSpec.AFileSpec;
import com.dorratra.util.LinkedHashSet;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.util.Iterator;
import java.util.Set;

/**
 * Wrapper for a LinkedHashSet to prevent some of the non-necessary methods
 */

public class FileSet  {
   
   protected IModuleFeedbackChannel fLogger;

   /**
    * Keeps insertion order, so iteration returns files in the order they were first added.
    */
   private LinkedHashSet fFileSet;


   /**
    * Constructor for the FileSet object
    */
   public FileSet(IModuleFeedbackChannel fLogger) {
      this.fLogger = fLogger;
      fFileSet = new LinkedHashSet();
   }
   
   
   /**
    * Constructor for the FileSet object; shares the underlying set of the given one.
    */
   public FileSet(FileSet fs) {
      fLogger = fs.fLogger;
      fFileSet = fs.fFileSet;
   }
   /**
    * Gets the FileIterator attribute of the FileSet object
    * 
    * @return The FileIterator value
    */
   public Iterator getFileIterator() {
      // Iterates over a snapshot so callers can add or remove files while iterating; remove
      // through the iterator affects only the copy.
      Set copy = (Set)(fFileSet.clone());
      return new IteratorWrapper(copy.iterator());
   }
   
   
   public void addFile(AFileSpec fileS) {
      // Avoids re-adding an existing file, which leaves its original position in the order
      // unchanged.
      if( ! fFileSet.contains(fileS)) {
         fFileSet.add(fileS);
      }
   }
   
   
   public boolean removeFile(AFileSpec fileS) {
      return fFileSet.remove(fileS);
   }
   
   
   public boolean contains(AFileSpec fileS) {
      return fFileSet.contains(fileS);
   }
   
   
   public int size() {
      return fFileSet.size();
   }
   
   
   public void addAll(FileSet fs) {
      fFileSet.addAll(fs.fFileSet);
   }
   
   public Object[] toArray(Object[] lodSpecArray) {
      return fFileSet.toArray(lodSpecArray);
   }
   
   public Object[] toArray() {
      return fFileSet.toArray();
   }
   
   private class IteratorWrapper implements Iterator {
      private Iterator fIterator;
      /**
       * Constructor for the IteratorWrapper object
       * 
       * @param iterator
       *            the iterator to delegate to
       */
      public IteratorWrapper(Iterator iterator) {
         fIterator = iterator;
      }
      public boolean hasNext() {
         return fIterator.hasNext();
      }
      public Object next() {
         return fIterator.next();
      }
      public void remove() {
         fIterator.remove();
      }
   }
}
