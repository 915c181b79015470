package com.dorratra.util.adt;

/**
 * Filter for mapping array indexes in a sequential array to
 * potentially different index positions in some other array.
 * This class provides both a forward and reverse mapping.
 * <p>
 * Example: if the 3-element array <code>"abc"</code> has the filter
 * {@code [0,2,1]}, then the filtered array is
 * {@code "abc"[0,2,1]} = <code>"acb"</code>, and the reverse filter
 * is {@code [0,2,1]}.
 */
public final class BidirectionalIntMapping {
  
  /**
   * Invariant: both arrays hold a permutation of [0,fSize) that are inverses, forward[reverse[d]]
   * == d.
   */
  private int[] fForwardMappings;
  private int[] fReverseMappings;
  private int fSize;

  /**
   * Creates a new identity filter.
   * @param size size of the input and output arrays
   */
  public BidirectionalIntMapping(int size) {
    initialize(size);
  }

  /**
   * Initializes a new identity filter.
   */
  private void initialize(int size){
    if (size < 0)
      throw new IllegalArgumentException("Size must be non-negative");
    
    fSize = size;

    //Reserve extra space
    int initialCapacity = fSize == 0 ? 10 : fSize;
    
    fForwardMappings = new int[initialCapacity];
    fReverseMappings = new int[initialCapacity];

    for (int i = 0; i < fSize; i++) {
      fForwardMappings[i] = i;
      fReverseMappings[i] = i;
    }
  }
  
  /** 
   * Ensures that the internal filter arrays have sufficient capacity to hold
   * the specified number of mappings.
   *  
   * @param capacity requested capacity.
   */
  private void ensureCapacity(int capacity){
    while (fForwardMappings.length < capacity){
      //Capacity is doubled until it is large enough
      int[] newForwardMappings = new int[fForwardMappings.length * 2];
      System.arraycopy(fForwardMappings, 0, newForwardMappings, 0, fForwardMappings.length);
      fForwardMappings = newForwardMappings;
      
      int[] newReverseMappings = new int[fReverseMappings.length * 2];
      System.arraycopy(fReverseMappings, 0, newReverseMappings, 0, fReverseMappings.length);
      fReverseMappings = newReverseMappings;
    }
  }
  
  /**
   * Resets this mapping to an identity mapping of the given size.
   *
   * @param size size of the input and output arrays
   */
  public void setSize(int size) {
    initialize(size);
  }

  /**
   * Gets the size.
   *
   * @return size size of the array
   */
  public int getSize() {
    return fSize;
  }
  
  /**
   * Simple convenience method. Calls {@link #insert(int, int)} with the
   * current size as the target.
   * 
   * @param index the zero-based "before" index of the unfiltered source array at which to insert.  
   */
  public void insert(int index){
    // Appending at the end of the destination leaves every existing destination unchanged.
    insert(index, fSize);
  }

  /**
   * Inserts an element into the filter array at the index position
   * specified by <code>index</code> to the destination <code>newTarget</code> index.
   *
   * @param index the zero-based "before" index of the unfiltered source array at which to
   * insert.  The index must be in the range {@code 0 <= index <= getSize()}
   */
  public void insert(int index, int newTarget) {
    if (index < 0 || index > fSize){
      throw new IllegalArgumentException("index of " + index + " is outside the range [0," + fSize + "]");
    } else if (newTarget < 0 || newTarget > fSize){
      throw new IllegalArgumentException("target of " + newTarget + " is outside the range [0," + fSize + "]");
    }

    ensureCapacity(fSize + 1);
    
    if ((fSize - index) > 0)
      System.arraycopy(fForwardMappings, index, fForwardMappings, index + 1, fSize - index);
    
    // Both arrays are shifted before fSize grows, so each copy moves only the old fSize - position
    // elements.
    if ((fSize - newTarget) > 0)
      System.arraycopy(fReverseMappings, newTarget, fReverseMappings, newTarget + 1, fSize - newTarget);
    
    fSize++;

    //Recompute the forward and reverse indices
    for (int i = 0; i < fSize; i++) {
      if (fForwardMappings[i] >= newTarget)
        fForwardMappings[i]++;
      
      if (fReverseMappings[i] >= index)
        fReverseMappings[i]++;
    }
    
    // For [0,1] with insert(1,0), forward becomes [1,0,2] and reverse becomes [1,0,2].
    fForwardMappings[index] = newTarget;
    fReverseMappings[newTarget] = index;
  }

  /**
   * Removes an element from the filter array at the specified index position.
   *
   * @param index the zero-based index of a removed line.
   */
  public void remove(int index) {
    if (index < 0 || index >= fSize){
      throw new IllegalArgumentException("index of " + index + " is outside the range [0," + fSize + ")");
    }
    
    int oldTarget = fForwardMappings[index];
    fSize--;

    if ((fSize - index) > 0)
      System.arraycopy(fForwardMappings, index + 1, fForwardMappings, index, fSize - index);
    
    // oldTarget is read before the forward copy, because that copy overwrites the slot at index.
    if ((fSize - oldTarget) > 0)
      System.arraycopy(fReverseMappings, oldTarget + 1, fReverseMappings, oldTarget, fSize - oldTarget);
    

    //Recompute the forward and reverse indices
    for (int i = 0; i < fSize; i++){
      // Uses a strict > because the removed values no longer appear, so equal values need no
      // adjustment.
      if (fForwardMappings[i] > oldTarget)
        fForwardMappings[i]--;
      
      if (fReverseMappings[i] > index)
        fReverseMappings[i]--;
    }
  }

  /**
   * Maps a source array index to its destination position. Note that the
   * array is reordered to the forward mapping, specifically, newIndex = forwardMap(oldIndex).
   *
   * @param srcIndex index to the pre-shifted source array
   * @return Mapped index into the reordered array.
   */
  public int mapIndex(int srcIndex) {
    if (srcIndex < 0 || srcIndex >= fSize){
      throw new IllegalArgumentException("index of " + srcIndex + " is outside the range [0," + fSize + ")");
    }

    return fForwardMappings[srcIndex];
  }

  /**
   * Maps the entry from a reordered array to its source array location.
   *
   * @param destIndex index in the reordered (destination) array
   * @return srcIndex index into the original (source) array
   */
  public int reverseMapIndex(int destIndex) {
    if (destIndex < 0 || destIndex >= fSize){
      throw new IllegalArgumentException("index of " + destIndex + " is outside the range [0," + fSize + ")");
    }

    return fReverseMappings[destIndex];
  }
  
  /**
   * Sets the mapping between a source index and a destination index.  The
   * destination index that is currently associated with the source index is
   * remapped to the location previously occupied by the new destination index.
   * @param srcIndex
   * @param destIndex
   */
  public void setMapping(int srcIndex, int destIndex){
    if (srcIndex < 0 || srcIndex >= fSize){
      throw new IllegalArgumentException("source index of " + srcIndex + " is outside the range [0," + fSize + ")");
    } else if (destIndex < 0 || destIndex >= fSize){
      throw new IllegalArgumentException("dest index of " + destIndex + " is outside the range [0," + fSize + ")");
    }
    
    // Both previous values are read before any write, so that source and destination stay inverse
    // after the swap; a same-pair call is a no-op.
    int previousDest = fForwardMappings[srcIndex];
    int previousSrc =fReverseMappings[destIndex];
    
    fForwardMappings[srcIndex] = destIndex;
    fReverseMappings[destIndex] = srcIndex;
    
    fForwardMappings[previousSrc] = previousDest;
    fReverseMappings[previousDest] = previousSrc;
  }
  
  /**
   * Moves the destination of a source index to a new destination position.
   * The destinations between the old and the new position are
   * correspondingly adjusted.
   * @param srcIndex
   * @param destIndex
   */
  public void moveMapping(int srcIndex, int destIndex){
    if (srcIndex < 0 || srcIndex >= fSize){
      throw new IllegalArgumentException("source index of " + srcIndex + " is outside the range [0," + fSize + ")");
    } else if (destIndex < 0 || destIndex >= fSize){
      throw new IllegalArgumentException("dest index of " + destIndex + " is outside the range [0," + fSize + ")");
    }
    
    int previousDest = fForwardMappings[srcIndex];
    
    //Shift previous mappings where the old and new mapping conflict
    for (int i = 0; i < fSize; i++){
      // Each entry is first closed over the vacated slot, then opened at the new one. For forward
      // [0,1,2] and moveMapping(0,2), the result is [2,0,1].
      if (fForwardMappings[i] > previousDest)
        fForwardMappings[i]--;
      
      if (fForwardMappings[i] >= destIndex)
        fForwardMappings[i]++;
    }
    
    fForwardMappings[srcIndex] = destIndex;
    
    //Update the reverse mapping
    if (fSize - previousDest - 1 > 0)
      System.arraycopy(fReverseMappings, previousDest + 1, fReverseMappings, previousDest, fSize - previousDest - 1);
    
    for (int i = 0; i < fSize; i++){
      if (fReverseMappings[i] > srcIndex)
        fReverseMappings[i]--;
    }
    
    if (fSize - destIndex - 1 > 0)
      System.arraycopy(fReverseMappings, destIndex, fReverseMappings, destIndex + 1, fSize - destIndex - 1);
    
    for (int i = 0; i < fSize; i++){
      if (fReverseMappings[i] >= srcIndex)
        fReverseMappings[i]++;
    }
    
    fReverseMappings[destIndex] = srcIndex;
  }

  /**
   * Both arrays are copied, so the clone and this mapping change independently.
   */
  @Override
  public Object clone(){
    BidirectionalIntMapping clone =  new BidirectionalIntMapping(fSize);
    clone.fForwardMappings = fForwardMappings.clone();
    clone.fReverseMappings = fReverseMappings.clone();
    
    return clone;
  }
  
}
