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
public final class BidirectionalIntFilter {
  
  /** Sentinal indicating a particular line in the input array has been filtered out. */
  public static final int kFilteredSentinal = -1;
  
  /**
   * Invariant: forward[i] is the output position of input i, or kFilteredSentinal if hidden;
   * reverse[0..fFilteredSize) lists the shown inputs in output order.
   */
  private int[] fForwardMappings;
  private int[] fReverseMappings;
  private int fSize;
  private int fFilteredSize;

  /**
   * Creates a new identity filter.
   * @param size size of the input array
   */
  public BidirectionalIntFilter(int size) {
    initialize(size);
  }

  /**
   * Initializes a new identity filter.
   */
  private void initialize(int size){
    if (size < 0)
      throw new IllegalArgumentException("Size must be non-negative");
    
    fSize = size;
    fFilteredSize = size;
    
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
    // Doubles until large enough, for example 10 to 20 to 40 for a request of 35; both arrays
    // always grow together.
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
   * Resets this filter to an identity filter of the given size.
   *
   * @param size size of the input array
   */
  public void setSize(int size) {
    initialize(size);
  }

  /**
   * Gets the size of the unfiltered input array.
   *
   * @return size size of the unfiltered array
   */
  public int getSize() {
    return fSize;
  }

  /**
   * Gets the size of the filtered output array.
   *
   * @return size size of the filtered array
   */
  public int getFilteredSize() {
    return fFilteredSize;
  }

  /**
   * Inserts an element into the filter array at the index position
   * specified by <code>index</code>. The newly inserted element is
   * always inserted in a hidden state.
   *
   * @param index the zero-based "before" index of the unfiltered source array at which to
   * insert.  The index must be in the range {@code 0 <= index <= getSize()}
   */
  public void insert(int index) {
    if (index < 0 || index > fSize){
      throw new IllegalArgumentException("index of " + index + " is outside the range [0," + fSize + "]");
    }

    // Only the forward array gets a new slot; the reverse array is unchanged in length because a
    // hidden element has no output position.
    ensureCapacity(fSize + 1);
    
    if ((fSize - index) > 0)
      System.arraycopy(fForwardMappings, index, fForwardMappings, index + 1, fSize - index);

    //Mark the inserted element as hidden
    fForwardMappings[index] = kFilteredSentinal;

    //Recompute the reverse indices
    for (int i = 0; i < fFilteredSize; i++) {
      // Shown inputs at or after the insertion point move up one input position, for example
      // reverse [0,2] after an insert at 1 becomes [0,3].
      if (fReverseMappings[i] >= index)
        fReverseMappings[i]++;
    }

    fSize++;
  }

  /**
   * Removes an element from the filter array at the specified index position.
   * The element is hidden first, so the filter's reverse mappings are
   * updated as appropriate.
   *
   * @param index the zero-based index of a removed line.
   */
  public void remove(int index) {
    if (index < 0 || index >= fSize){
      throw new IllegalArgumentException("index of " + index + " is outside the range [0," + fSize + ")");
    }

    // Hiding first takes the element out of the output and closes its reverse gap, so only the
    // input shift remains.
    hide(index);
    
    // The size is decremented before the copy so that fSize - index is exactly the count of
    // elements after the removed one.
    fSize--;

    if ((fSize - index) > 0)
      System.arraycopy(fForwardMappings, index + 1, fForwardMappings, index, fSize - index);
    

    //Recompute the reverse indices - any mappings affected by the removal will
    //still be at the front of the array because the update occurs from the
    //hide() operation above.
    for (int i = 0; i < fFilteredSize; i++){
      // With the element already hidden, no reverse entry equals index, so >= affects only later
      // inputs.
      if (fReverseMappings[i] >= index)
        fReverseMappings[i]--;
    }
  }

  /**
   * Move an element from the filter array from the specified old index
   * position to a new index position. If the old index position element
   * was shown, then by default the new index position element will be shown.
   *
   * @param oldIndex the zero-based old index of a moved line.
   * @param newIndex the zero-based new index of a moved line.
   */
  public void move(int oldIndex, int newIndex) {
    if (oldIndex < 0 || oldIndex >= fSize){
      throw new IllegalArgumentException("old index of " + oldIndex + " is outside the range [0," + fSize + ")");
    }
    
    if (newIndex < 0 || newIndex >= fSize){
      throw new IllegalArgumentException("new index of " + newIndex + " is outside the range [0," + fSize + ")");
    }

    //Synchronize visibility of the line
    int oldTarget = fForwardMappings[oldIndex];
    int newTarget = fForwardMappings[newIndex];
    
    // Swaps only visibility between the two positions; if both are shown or both are hidden
    // nothing changes, and output order is never moved.
    if (oldTarget == kFilteredSentinal && newTarget != kFilteredSentinal){
      show(oldIndex);
      hide(newIndex);
    }
    else if (oldTarget != kFilteredSentinal && newTarget == kFilteredSentinal){
      hide(oldIndex);
      show(newIndex);
    }
    
  }

  /**
   * Hides the line specified by <code>index</code> in the input
   * array.  The line will be hidden in the filtered output array.
   *
   * @param index zero-based input array index to hide in the output
   */
  public void hide(int index) {
    if (index < 0 || index >= fSize){
      throw new IllegalArgumentException("index of " + index + " is outside the range [0," + fSize + ")");
    }

    int oldTarget = fForwardMappings[index];

    //Already hidden, no need to hide
    if (oldTarget == kFilteredSentinal)
      return;

    fForwardMappings[index] = kFilteredSentinal;

    //Decrement the index position for all forward indices after the removed element
    for (int i = index + 1; i < fSize; i++){
      if (fForwardMappings[i] != kFilteredSentinal)
        fForwardMappings[i]--;
    }

    fFilteredSize--;

    //Compress the reverse indices - this will leave the old filter mapping in the
    //array (at the last position) but we still track the effective size properly
    if ((fFilteredSize - oldTarget) > 0){
      System.arraycopy(fReverseMappings, oldTarget + 1, fReverseMappings, oldTarget, fFilteredSize - oldTarget);
    }
  }

  /**
   * Finds and returns the position in the output array where a element previously
   * hidden at the specified input index would be inserted.  Note that this method
   * computes the insertion index for the hidden input target - it does not consider
   * the visiblity status of the index.
   *
   * @param index The zero-based input array index to consider for insertion
   * @return The index in the filter output array where the specified
   * index would be inserted.  A return value of <code>0</code> indicates
   * that no element at or before the index is shown.
   */
  private int findInsertionTarget(int index) {
    // Scans backward for the nearest shown input. For forward [0,-1,-1,1] and index 2, input 0 is
    // found and the result is 1.
    int insertionIndex = 0;
    for (int i = index; i >= 0; i--) {
      if (fForwardMappings[i] != kFilteredSentinal) {
        insertionIndex = fForwardMappings[i] + 1;
        break;
      }
    }

    return insertionIndex;
  }

  /**
   * Shows the element specified by <code>index</code> in the input
   * array.  This will re-insert the line into the appropriate position
   * in the filtered output array.
   *
   * @param index the zero-based input array index to show.
   */
  public void show(int index) {
    if (index < 0 || index >= fSize){
      throw new IllegalArgumentException("index of " + index + " is outside the range [0," + fSize + ")");
    }

    //Already shown dont do anything!
    if (fForwardMappings[index] != kFilteredSentinal)
      return;

    // Call this before setting forward[index]; the input at index is still the sentinel then, so
    // the scan skips it.
    int newTarget = findInsertionTarget(index);//This is the (sub)line we need to insert our new line before

    //Set the filter element in the mapping, then update all of the other filter
    //elements with an index greater than this element
    fForwardMappings[index] = newTarget;
    for (int i = index + 1; i < fSize; i++){
      if (fForwardMappings[i] != kFilteredSentinal)
        fForwardMappings[i]++;
    }

    //If the reverse index isn't at the end of the filled array, need to shift it
    if ((fFilteredSize - newTarget) > 0){
      // The insertion slot is opened before the write; the array has room because fFilteredSize <
      // fSize <= capacity.
      System.arraycopy(fReverseMappings, newTarget, fReverseMappings, newTarget +1, fFilteredSize - newTarget);
    }

    fReverseMappings[newTarget] = index;
    fFilteredSize++;
  }

  /**
   * Maps a source array index to its filtered position.
   *
   * @param srcIndex index to the pre-filtered source array
   * @return Mapped index into the filtered array.  Lines that are filtered
   * out of the output array return <code>-1</code>.
   * @see #kFilteredSentinal
   */
  public int mapIndex(int srcIndex) {
    if (srcIndex < 0 || srcIndex >= fSize){
      throw new IllegalArgumentException("index of " + srcIndex + " is outside the range [0," + fSize + ")");
    }

    return fForwardMappings[srcIndex];
  }

  /**
   * Maps the entry from a filtered display array to its source array location.
   *
   * @param destIndex index in the filtered (destination) displayed array
   * @return index into the original (source) unfiltered array
   */
  public int reverseMapIndex(int destIndex) {
    if (destIndex < 0 || destIndex >= fFilteredSize){
      throw new IllegalArgumentException("index of " + destIndex + " is outside the range [0," + fFilteredSize + ")");
    }

    return fReverseMappings[destIndex];
  }
  
  @Override
  public Object clone(){
    // The constructor's arrays are replaced with copies, which keep the spare capacity and the
    // current hidden state.
    BidirectionalIntFilter clone =  new BidirectionalIntFilter(fSize);
    clone.fForwardMappings = fForwardMappings.clone();
    clone.fReverseMappings = fReverseMappings.clone();
    clone.fFilteredSize = fFilteredSize;
    
    return clone;
  }
}
