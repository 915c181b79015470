/*
 * Keeps many variable-length bit stacks, indexed by stack ID, in one preallocated pool. Each stack
 * starts in its own long in m_startStacks and, once that long is full, spills into a linked chain
 * of fixed-size segments carved from m_segments, with segment ownership tracked in m_allocSet.
 * pushLong appends bits at a stack's top. readLong and unpackEliasDelta read downward from a
 * one-element long[] cursor, which packs a segment flag in bit 63, the stack ID above
 * m_blobSizeBits and a bit index, and they move it across long, segment and start-long boundaries.
 * decapitate, truncate and alterStackList cut stacks, or add and remove them, and hand freed
 * segments back to m_allocSet. When no segment is free, pushLong asks the optional
 * SeverableBitstackOutOfMemoryHandler for one, or throws OutOfMemoryError.
 */
package com.dorratra.util.bit;

import com.dorratra.wilyassert.Assertion;

import java.util.Arrays;

public final class SeverableBitStacks extends BitStackCollection
{
  /**
   * Stack 0 is the metric stack: getCursor reads it, swapMetricStack exchanges another stack's
   * chain into this slot, and printCacheHeuristics reports its segment count apart from the
   * others.
   */
  public static final int
    kMetricStackID = 0;

  public static final int
    kBitsPerMetricShift = 12;

  private static final int kMaxPositiveIntShift = 31;
  private static final int kMaxSizeLongArrayShift = kMaxPositiveIntShift + kBitsPerLongShift;
  /**
   * Sets the initial m_startStacks length to 2^(requestedSizeBitsShift - 12), floored at
   * kChainAllocationHunkSize. A shift of 24 gives 4096 entries; a shift of 20 gives 256, so 1024
   * is used instead.
   */
  private static final int kInitialChainsPerBlobsizeShift =
                      kBitsPerMetricShift;

  /**
   * A segment is 2^kSegmentLongShift = 8 longs. The last long of each segment is its link long:
   * bit 63 is never data there and, when set, the bits just below it hold the previous segment's
   * ID. Positions inside m_segments are segmentId << kBitsPerSegment plus the offset within that
   * segment.
   */
  public static final int
    kSegmentLongShift = 3,
    kBitsPerSegment = kSegmentLongShift + kBitsPerLongShift,
    kSegmentSizeInLongs = 1 << kSegmentLongShift;

  /**
   * Besides being the growth step, this is the minimum start-stacks length. alterStackList rounds
   * lengths with a mask built from it, so it must stay a power of two.
   */
  private static final int
  /**
   * We want to add 1024 chains at a time to the cache
   */
  kChainAllocationHunkSize = 1024;

  private static final long
  /**
   * The segment flag bit of a cursor together with its bit-in-long index.
   * A cursor at the bottom of a stack has none of these bits set.
   */
  kStackBottomCursorMask = (long)0x1 << (Long.SIZE - 1)
                           | ((long)1 << kBitsPerLongShift) - 1;


  /**
   * Masks off the valid bits in an int StackID
   */
  public static final int
  kValidStackIdMask = 0x3FFFFFFF;

  /**
   * Tracks which segment IDs are in use. pushLong claims IDs from it, the deleting and truncating
   * methods free them, and cardinality gives the count in use.
   */
  private AllocationSet
    m_allocSet;

  /**
   * Width of a cursor's bit-index field, and the shift that places the stack ID above it;
   * m_segments holds 2^(m_blobSizeBits - kBitsPerLongShift) longs.
   */
  public int
    m_blobSizeBits;

  /**
   * Selects the 30 stack-ID bits of a cursor, starting at bit m_blobSizeBits, with bit 63 (the
   * segment flag) kept out.
   */
  private long
    m_cursorStackMask;

  /**
   * An m_startStacks entry has two forms. With bit 63 clear, the whole stack is in this long: bits
   * 57..62 hold its bit count (0 to 57) and bits 0..56 hold the data. With bit 63 set, bits 63 -
   * m_blobSizeBits up to 62 hold the stack's top as a segment position, whose upper m_numSegBits
   * bits are the top segment's ID. The low 63 - m_blobSizeBits bits then hold the bottom-most
   * data. In m_segments, data grows upward from a segment's long 0 toward its link long.
   */
  public long
    m_startStacks[],
    m_segments[];

  /**
   * Number of stacks in use; m_startStacks may be longer than this.
   */
  private int
    m_numStacks;

  /**
   * m_blobSizeBits - kBitsPerSegment: log2 of the segment count, and the width of a segment ID
   * stored in a link long or a segment-form start entry.
   */
  public int
    m_numSegBits;

  /**
   * Equals 64 - m_numSegBits, so (x << 1) >>> m_segBitShift pulls out the m_numSegBits bits just
   * below bit 63 of x. Link longs and segment-form start entries both keep a segment ID there.
   * With m_numSegBits = 15, this reads bits 48 to 62.
   */
  private int
    m_segBitShift;

  /**
   * May be null, in which case pushLong throws OutOfMemoryError when no segment is free.
   */
  private SeverableBitstackOutOfMemoryHandler
    m_oomHandler;

  // ===================================================================================

  public SeverableBitStacks( int requestedSizeBitsShift, boolean retrySmallerSize )
  {
    this( null, requestedSizeBitsShift, retrySmallerSize );
  }

  public SeverableBitStacks( SeverableBitstackOutOfMemoryHandler oomHandler, int requestedSizeBitsShift, boolean retrySmallerSize )
  {
    requestedSizeBitsShift = Math.min( requestedSizeBitsShift, kMaxSizeLongArrayShift );
    if(requestedSizeBitsShift > kMaxSizeLongArrayShift) {
      try  {
        byte []foo = new byte[ Integer.MAX_VALUE ];
        // Foo isn't null, but this method returns immediately.
        foolTheCompiler(foo);
      }
      catch(OutOfMemoryError ex) {
        if(retrySmallerSize == false)
          throw ex;

        requestedSizeBitsShift = Math.min(requestedSizeBitsShift, kMaxSizeLongArrayShift);
      }
      finally {
        byte[] foo2 = null;
        System.gc();
      }
    }

    // Each failed attempt with retrySmallerSize lowers the shift by one, which halves all three
    // arrays. It also drops any arrays already made and requests a collection before the next try;
    // without retrySmallerSize the OutOfMemoryError propagates. With shift 24, m_segments gets
    // 2^(24 - kBitsPerLongShift) longs and m_startStacks 4096 entries.
    while(true) {
      try  {
        Assertion.wilyAssert( requestedSizeBitsShift >= 20 );
        m_startStacks = new long[ Math.max( ( 1 << ( requestedSizeBitsShift - kInitialChainsPerBlobsizeShift )), kChainAllocationHunkSize )];
        // The AllocationSet argument is the segment count, 2^(shift - kBitsPerSegment), shifted
        // right by kBitsPerLongShift.
        m_allocSet = new AllocationSet( 1 << (( requestedSizeBitsShift - kBitsPerSegment ) - kBitsPerLongShift ));
        m_segments = new long[ 1 << ( requestedSizeBitsShift - kBitsPerLongShift )];
        break;
      }
      catch(OutOfMemoryError ex) {
        if(retrySmallerSize == false)
          throw ex;

        requestedSizeBitsShift--;
        m_startStacks = null;
        m_allocSet = null;
        m_segments = null;
        System.gc();
      }
    }

    // Every field below is derived from the shift that finally succeeded, which may be smaller
    // than the one requested.
    m_blobSizeBits = requestedSizeBitsShift;
    m_numSegBits = requestedSizeBitsShift - kBitsPerSegment;
    m_segBitShift = 64 - m_numSegBits;
    // With m_blobSizeBits = 24, the mask covers bits 24..53. The final AND only matters when
    // m_blobSizeBits is 34 or more, where the shifted ID mask would otherwise reach bit 63.
    m_cursorStackMask = (long)kValidStackIdMask << m_blobSizeBits & 0x7FFFFFFFFFFFFFFFL;
    m_numStacks = 0;
    m_oomHandler = oomHandler;
  }

  public void foolTheCompiler(byte []foo)
  {}                                  

  // ===================================================================================

  public final int numberOfStacks()
  {
    return m_numStacks;
  }

  /**
   * Applies deletions first, then insertions, and both lists must be ascending. deleteList holds
   * distinct current stack IDs. insertList holds positions before which an empty stack is added,
   * given in the numbering before deletion; only the low 30 bits of an insert entry are a
   * position, and the top two are carried along unchanged.
   */
  public final void alterStackList( int insertList[], int insertListLen, int deleteList[], int deleteListLen )
  {
    int newStackLength = m_numStacks + insertListLen - deleteListLen;
    boolean newList = newStackLength > m_startStacks.length;
    // A larger array is rounded up to the next multiple of kChainAllocationHunkSize strictly above
    // the new length: 1500 stacks give 2048, and 2048 give 3072.
    long newStartStacks[] = newList ? new long[ (newStackLength + kChainAllocationHunkSize ) & ~( kChainAllocationHunkSize - 1 ) ] : m_startStacks;

    if( deleteListLen > 0 ) {
      // Shift the insert positions down for every stack removed before them
      if( insertListLen > 0 ) {
        // Walks deletions and inserts both from the last entry, so each insert position is lowered
        // by the number of deleted stacks below it. Example: delete {2,3} with insert {4}.
        // Deleting 3 turns 4 into 3, then deleting 2 turns it into 2.
        int insIdx = insertListLen-1;
        for(int delIdx=deleteListLen-1; delIdx>=0; --delIdx) {
          int delStack = deleteList[delIdx];
          while( insIdx >= 0 ) {
            int insStack = insertList[insIdx] & kValidStackIdMask;
            if( delStack < insStack ) {
              --insIdx;
            }
            else {
              break;
            }
          } // while insert array has elements...
  
          int insertIdx = insIdx+1;
          while( insertIdx < insertListLen ) {
            int insertValue = insertList[insertIdx];
            // Decrements only the position field and keeps bits 30 and 31 as they were.
            insertList[insertIdx] = (( insertValue & kValidStackIdMask ) - 1 ) | ( insertValue & ( 0x3 << 30 ));
            insertIdx++;
          }
        } // for each stack in the delete-list
      }

      // Now remove all the chains, and close the gaps in the start-stacks
      for(int index=0; index<deleteListLen; ++index) {
        int stackID = deleteList[index];

        // Frees the deleted stack's segments by following link longs from its top segment until a
        // link long is non-negative. This read happens before this slot can be overwritten,
        // because every earlier compaction copy writes only below the current stackID.
        long bits = m_startStacks[stackID];
        while( bits < 0 ) {
          int segmentId = (int)(( bits << 1 ) >>> m_segBitShift );
          bits = m_segments[(( segmentId + 1 ) << kSegmentLongShift ) - 1 ];
          m_allocSet.freeBit( segmentId );
        }

        // Slides the survivors between this deletion and the next (or the end) down by index + 1
        // places. Example: with 6 stacks and delete {1,3}, stack 2 moves to slot 1 and stacks 4
        // and 5 move to slots 2 and 3, leaving 0,2,4,5.
        int segmentCopySize = (( index == ( deleteListLen - 1 )) ? m_numStacks : deleteList[ index + 1 ] ) - stackID - 1;
        if( segmentCopySize > 0 )
          System.arraycopy( m_startStacks, stackID + 1, m_startStacks, stackID - index, segmentCopySize );
      }

      // Clear the entries vacated at the end of the start-stacks
      Arrays.fill( m_startStacks, m_numStacks - deleteListLen, m_numStacks, 0L );
    }

    if( insertListLen > 0 ) {
      // Inserts run from the highest position down. Each block of survivors moves up by the number
      // of inserts at or before it, so no block is overwritten before it has moved, even when the
      // array is reused. Example: survivors a,b,c,d with insert {1,3} become a,0,b,c,0,d, where a
      // zero entry is an empty in-long stack.
      int lastEndPoint = m_numStacks - deleteListLen;
      int start = 0;
      int index = insertListLen-1;
      while( index >= 0) {
        int endPoint = insertList[index] & kValidStackIdMask;
        start = endPoint;
        int segmentCopySize = lastEndPoint - endPoint;
        lastEndPoint = endPoint;
        endPoint += index;
        if( segmentCopySize > 0 )
          System.arraycopy( m_startStacks, lastEndPoint, newStartStacks, endPoint+1, segmentCopySize );
        newStartStacks[ endPoint ] = 0;
        index--;
      }

      // In a fresh array, the prefix below the lowest insert must still be copied; in a reused
      // array it is already in place.
      if( newList && ( start > 0 ))
        System.arraycopy( m_startStacks, 0, newStartStacks, 0, start );
    }

    m_startStacks = newStartStacks;
    m_numStacks = newStackLength;
  }

  /**
   * Only the two start entries are exchanged. Since a stack's segments are reached only through
   * its start entry, the whole chains trade places.
   */
  public final void swapMetricStack( int newMetricStack )
  {
    long oldMetricStackStart = m_startStacks[ kMetricStackID ];
    m_startStacks[kMetricStackID] = m_startStacks[ newMetricStack ];
    m_startStacks[ newMetricStack ] = oldMetricStackStart;
  }

  public final long[] getCursor()
  {
    return getStackCursor( kMetricStackID );
  }
  
  public final long[] getStackCursor( int stackID )
  {
    // A cursor is a one-element array so that the reading methods can move it in place.
    long cursor[] = new long[1];
    setCursorToStack( stackID, cursor );
    return cursor;
  }

  public final int getCursorStack( long cursor[] )
  {
    return (int)(( cursor[0] & m_cursorStackMask ) >>> m_blobSizeBits );
  }

  public final void setCursorToTop( long cursor[] )
  {
    int stackID = (int)(( cursor[0] & m_cursorStackMask ) >>> m_blobSizeBits );
    setCursorToStack( stackID, cursor );
  }

  public final void setCursorToStack( int stackID, long cursor[] )
  {
    // Builds a top-of-stack cursor. For an in-long stack, the bit index is the count from bits
    // 57..62; for a segment stack, it is the segment position from the entry, with bit 63 set.
    // Example: in-long stack 7 holding 10 bits, with m_blobSizeBits 24, gives 7 << 24 | 10.
    long topBits = m_startStacks[stackID];
    if( topBits >= 0 )
      topBits = ( topBits << 1 ) >>> 58;
    else
      topBits = (( topBits << 1 ) >>> ( 64 - m_blobSizeBits )) | 0x8000000000000000L;
    cursor[0] = topBits | (long)stackID << m_blobSizeBits;
  }

  public final long getStackBottom(int stackID)
  {
    // A cursor at bit 0 of the start long, which atStackBottom reports as the bottom.
    return ((long)stackID << m_blobSizeBits);
  }

  public final int capacityPercent()
  {
    // The long arithmetic keeps allocated * 100 from overflowing; 4096 of 16384 segments gives 25.
    return (int)(m_allocSet.cardinality() * 100L / (1L << m_numSegBits));
  }

  public final int capacityAbsolute()
  {
    return m_allocSet.cardinality();
  }

  public final int maxCapacity()
  {
    return 1 << m_numSegBits;
  }

  public final int getBitCount(long topPosition,
                               long bottomPosition)
  {
    // Both cursors are in the start long, so the count is the difference of their bit indices; the
    // equal stack-ID fields cancel out.
    if(topPosition >= 0)
      return (int)(topPosition - bottomPosition);

    // The count is built from three parts: the bits above the bottom cursor (in its segment or in
    // the start long), the bits used in the top segment, and the capacity of every segment walked
    // in between. In segment form the start long holds 63 - m_blobSizeBits data bits, so with
    // m_blobSizeBits 24 and bottom index 3, the first part is 36.
    int bitsToPack;
    if( bottomPosition < 0 ) {
      // Is the bottom cursor in a segment?
      bitsToPack = -(int)(bottomPosition & (( 1 << kBitsPerSegment ) - 1 ));
    }
    else {
      bitsToPack = ( 63 - m_blobSizeBits ) - (int)( bottomPosition & 0x3F );
    }

    bitsToPack += (int)( topPosition & (( 1 << kBitsPerSegment ) - 1 ));

    // If the cursor was in the initial segment-stack, and is now elsewhere...
    int bottomSegment = ( bottomPosition < 0 ) ? (int)( bottomPosition >>> kBitsPerSegment ) & (( 1 << m_numSegBits ) - 1 ) : -1;

    int topSeg = (int)( topPosition >>> kBitsPerSegment ) & (( 1 << m_numSegBits ) - 1 );
    long linkLongBits = m_segments[(( topSeg + 1 ) << kSegmentLongShift ) - 1 ];
    boolean cursorsAreInDifferentSegments = ( topSeg != bottomSegment );

    // Each step credits the segment it moves to with the capacity 2^kBitsPerSegment - 1 -
    // m_numSegBits, which is every bit except the link long's bit 63 and its ID. On reaching the
    // bottom's segment, the initial minus-offset term turns that capacity into the bits above the
    // bottom.
    if(cursorsAreInDifferentSegments && (linkLongBits < 0))
    {
      int numberOfValidBitsInAnOrdinarySegment = (( 1 << kBitsPerSegment ) - 1 ) - m_numSegBits;
      do
      {
        bitsToPack += numberOfValidBitsInAnOrdinarySegment;
        topSeg = (int)(( linkLongBits << 1 ) >>> m_segBitShift );
        linkLongBits = m_segments[(( topSeg + 1 ) << kSegmentLongShift ) - 1 ];
        cursorsAreInDifferentSegments = ( topSeg != bottomSegment );
      } // While we're still finding segments on the stack,
        // and we aren't in the same segment as the bottom item...
      while( cursorsAreInDifferentSegments && (linkLongBits < 0));

      // The chain's first segment has no predecessor ID, so its link long holds m_numSegBits more
      // data bits.
      if(linkLongBits >= 0)
        bitsToPack += m_numSegBits;
    }
    return bitsToPack;
  }

  public final long[] getStackSegment(long topPosition,
                                      long bottomPosition)
  {
    // Returns {start long >>> bottom, count}. Java uses only the low six bits of a long shift
    // distance, so the stack-ID bits in bottomPosition do not change the shift.
    if(topPosition >= 0)
    {
      long returnVal[] = new long[2];
      int stackID = (int)((topPosition & m_cursorStackMask) >>> m_blobSizeBits);
      returnVal[0] = m_startStacks[stackID] >>> (int)bottomPosition;
      returnVal[1] = topPosition - bottomPosition;
      return returnVal;
    }

    int bitsToPack = getBitCount(topPosition, bottomPosition);

    long bitset[] = (topPosition < 0) ? m_segments : m_startStacks;
    topPosition &= ((long)1 << m_blobSizeBits) - 1;

    // numLongs is ceil(count / 64), and the extra slot holds the count. Bit i of the result is the
    // i-th bit above the bottom; bitsToPack becomes the index of the highest destination bit, so
    // packing runs from the stack's top down.
    int numLongs = (bitsToPack + 63) >>> kBitsPerLongShift;
    long longVals[] = new long[numLongs + 1];
    longVals[numLongs] = bitsToPack;
    --bitsToPack;
    int arrayIndex = (int)(topPosition >>> kBitsPerLongShift);
    while(true) {
      // At a long boundary the source moves down, to one of three places. It goes to the previous
      // long of the same segment, or through the link long to the start long (63 - m_blobSizeBits
      // data bits). Otherwise it goes to the previous segment's link long, whose data top is bit
      // 62, or m_numSegBits lower if that link long is linked further.
      if((topPosition & 0x3F) == 0) {
        if( (arrayIndex & ((1 << kSegmentLongShift) - 1)) != 0)
          arrayIndex--;
        else {
          long bits = bitset[arrayIndex + (1 << kSegmentLongShift) - 1];
          if(bits >= 0) {
            bitset = m_startStacks;
            // Here the bottom cursor has bit 63 clear, so shifting it right by m_blobSizeBits
            // yields just the stack ID.
            arrayIndex = (int)(bottomPosition >>> m_blobSizeBits);
            topPosition = 64 - m_blobSizeBits - 1;
          }
          else {
            arrayIndex = (int)(( bits << 1 ) >>> m_segBitShift ) + 1;
            arrayIndex = ( arrayIndex << kSegmentLongShift ) - 1;
            topPosition = (( arrayIndex + 1L ) << kBitsPerLongShift ) - 1;
            if( bitset[ arrayIndex ] < 0L ) {
              topPosition -= m_numSegBits;
            }
          }
        } // else we are at the opening link of a normal segment...
      } // if we were positioned at bit 0 of a long array...

      // srcValid is the number of source bits below topPosition in the current long (64 when
      // exactly on a boundary). dstValid is the number of free slots from bitsToPack down in its
      // destination long. The shifts left-align the source run, then drop it so its top lands at
      // bit bitsToPack, and the smaller count is consumed.
      int srcValid  = (int)((topPosition - 1 ) & 0x3F ) + 1;
      int dstValid = ( bitsToPack & 0x3F ) + 1;
      int longIdx = bitsToPack >>> kBitsPerLongShift;
      longVals[ longIdx ] |=  bitset[ arrayIndex ] << ( 64 - srcValid ) >>> ( 64 - dstValid );
      int bitsPacked = Math.min( srcValid, dstValid );
      bitsToPack -= bitsPacked;
      // The last step consumes exactly the remaining bitsToPack + 1 bits, which leaves -1.
      if( bitsToPack < 0 ) {
        Assertion.wilyAssert( bitsToPack == -1 );
        break; // done!
      }
      topPosition -= bitsPacked;
    }

    return longVals;
  }

  public final void pushLong(int numBits, long value, int stackID)
  {
    // Appends the low numBits bits of value, lowest bit first, so that readLong later returns them
    // as the same number. The top is either the count in bits 57..62, with the start long itself
    // as the array, or the segment position stored in the entry.
    long bits = m_startStacks[stackID];
    long bitset[];
    long stackTop;
    int arrayIndex;
    if( bits >= 0 ) { // It's in the initial segment?
      bitset = m_startStacks;
      stackTop = ( bits << 1 ) >>> 58;
      arrayIndex = stackID;
    }
    else {
      bitset = m_segments;
      stackTop = ( bits << 1 ) >>> ( 64 - m_blobSizeBits );
      arrayIndex = (int)( stackTop >>> kBitsPerLongShift );
    }

    while(true) {
      // The start long is handled like a link long: in in-long form its top seven bits hold the
      // flag and the count. A segment's link long reserves bit 63, plus m_numSegBits for the
      // previous segment's ID when it has one, so its data fills bits 0..62 or bits 0..62 -
      // m_numSegBits.
      boolean atLinkLong = ( bitset != m_segments ) || ( ( ( arrayIndex + 1 ) & (( 1 << kSegmentLongShift ) - 1 )) == 0 );
      int bitID = (int)stackTop & 0x3F;
      int usableBitsInThisLong = 64 - bitID;
      if( atLinkLong ) {
        // leave 7 bits to mark start of next link
        int numReservedBits = 1;
        if( bitset != m_segments ) {
          numReservedBits += 6;
        }
        else {
          if( bitset[ arrayIndex ] < 0 ) {
            numReservedBits += m_numSegBits;
          }
        }
        usableBitsInThisLong -= numReservedBits;
      }

      if( usableBitsInThisLong > 0 ) {
        int bitsToPack = ( numBits < usableBitsInThisLong ) ? numBits : usableBitsInThisLong;
        int shiftBits = 64 - bitsToPack;
        // The shift pair keeps the low bitsToPack bits of value and places them starting at bitID.
        bitset[arrayIndex] |= value << shiftBits >>> ( shiftBits - bitID );
        stackTop += bitsToPack;
        // Stores the new top. In-long form keeps bits 0..56 and writes the count at bit 57.
        // Segment form keeps the low 63 - m_blobSizeBits data bits, writes the position above them
        // and sets bit 63.
        if(( numBits -= bitsToPack ) == 0 ) {
          if( bitset != m_segments ) {
            m_startStacks[stackID] =
                    ( m_startStacks[stackID]
                    & 0x01FFFFFFFFFFFFFFL )
                    | ( stackTop << 57 );
          }
          else {
            m_startStacks[stackID] =
                    ( m_startStacks[stackID]
                    & (( 1L << ( 63 - m_blobSizeBits ) ) - 1 ))
                    | ( stackTop << ( 63 - m_blobSizeBits ))
                    | 0x8000000000000000L;
          }
          break;
        }
        // Shifting out the stored bits leaves the next ones at the bottom of value for the next
        // long.
        value >>>= bitsToPack;
      }

      // Reached only when the current link long is full and bits remain to push, so the rest goes
      // into a fresh segment.
      if( atLinkLong ) {
        int newSeg = m_allocSet.findFreeBitAndSet();
        if(newSeg == -1) {
          if(m_oomHandler == null) {
            throw new OutOfMemoryError( "PackedBitSet: No more segments" );
          }
          else {
            // Per the handler's contract, the returned segment was freed in m_allocSet, so it is
            // marked in use again here.
            newSeg = m_oomHandler.handleOutOfMemoryEvent(m_allocSet);
            m_allocSet.setBit( newSeg );
          }
        }

        // The new segment is zeroed because pushes only OR bits in, and a zero link long marks the
        // start long as its predecessor.
        int from = newSeg << kSegmentLongShift;
        for( int to = from + kSegmentSizeInLongs; from < to; ++from )
          m_segments[from] = 0;

        stackTop = (long)newSeg << kBitsPerSegment;
        // Links the new segment to the previous one by storing that segment's ID just below bit 63
        // of the new link long.
        if( bitset == m_segments ) { // No bits carried from last long?
          long previousSegment = arrayIndex >>> kSegmentLongShift;
          m_segments[(( newSeg + 1 ) << kSegmentLongShift ) - 1 ] =
                          0x8000000000000000L
                        | ( previousSegment << ( 63 - m_numSegBits ));
        }
        else {
          // Leaving in-long form: the start long's header grows from 7 bits to 1 + m_blobSizeBits
          // bits. The top m_blobSizeBits - 6 of its 57 data bits therefore move to the bottom of
          // the new segment's first long. With m_blobSizeBits 24, 18 bits move and 39 stay.
          long prevValue = bitset[arrayIndex];
          bitset = m_segments;
          int bitsToShift = m_blobSizeBits - 6;
          bitset[ newSeg << kSegmentLongShift ] = prevValue << ( 64 - 57 ) >>> ( 64 - bitsToShift );
          stackTop += bitsToShift;
        }
      } // if we're at a linker-long...

      // Moves to the long that now holds the top before the next round.
      arrayIndex = (int)( stackTop >>> kBitsPerLongShift );
    } // while still pushing bits onto a stack...
  }

  public final void decapitate( long cursorPos )
  {
    // Truncate at cursorPos
    int stackID = (int)((cursorPos & m_cursorStackMask) >>> m_blobSizeBits);
    // Cuts the stack so that the cursor becomes its top, dropping every bit above it and freeing
    // the segments above the cursor's segment.
    long bitIndex = cursorPos & (((long)1 << m_blobSizeBits) - 1);
    long startStackBits = m_startStacks[stackID];
    // In-long stack: keeps the bits below the cursor index and writes that index as the count.
    if(startStackBits >= 0)
    {
      long bitId = (bitIndex & 0x3f);
      m_startStacks[stackID] = startStackBits & ((1L << bitId) - 1) | (bitId << 57);
      return;
    }

    // This is -1 when the cursor is in the start long, so the loop frees segments until it has
    // freed the chain's first one.
    int segmentCursorIsIn = (cursorPos < 0) ? (int)(bitIndex >>> kBitsPerSegment) : -1;
    for(int segmentId = (int)(( startStackBits << 1 ) >>> m_segBitShift );
        segmentId != segmentCursorIsIn;
        segmentId = (int)(( m_segments[(( segmentId + 1 ) << kSegmentLongShift ) - 1 ] << 1 ) >>> m_segBitShift ))
    {
      m_allocSet.freeBit(segmentId);
      long nextLink = m_segments[(( segmentId + 1 ) << kSegmentLongShift ) - 1 ];
      // The first segment has just been freed, so the cursor is in the start long and the entry
      // returns to in-long form. Since the index is at most 63 - m_blobSizeBits, the mask also
      // clears the old segment header.
      if( nextLink >= 0 ) {
        // Let the cursor be as the new head of the stack
        long bitId = ( bitIndex & 0x3f );
        m_startStacks[ stackID ] = startStackBits & (( 1L << bitId ) - 1 ) | ( bitId << 57 );
        return;
      }
    }

    // Make the cursor position the new top of the segment stack
    m_startStacks[stackID] = startStackBits & ((1L << (63 - m_blobSizeBits)) - 1) | (bitIndex << (63 - m_blobSizeBits)) | 0x8000000000000000L;

    // Clears the bits above the cursor in its segment: the rest of the cursor's long, every long
    // up to the link long, and the link long except its header. (1L << bitIndex) works because
    // Java takes the shift distance mod 64, which gives the offset within the long.
    int longId = (int)(bitIndex >>> kBitsPerLongShift);
    int linkLong = (( ( longId >>> kSegmentLongShift ) + 1 ) << kSegmentLongShift ) - 1;
    long validLinkLongMask = ~(( 1L << ( 64 - ( m_segments[linkLong] < 0L ? ( m_numSegBits + 1 ) : 1 ))) - 1);
    long validCursorLongMask = ( 1L << (int)( bitIndex )) - 1;

    if(longId < linkLong)
    {
      m_segments[longId++] &= validCursorLongMask;
      while(longId < linkLong)
        m_segments[longId++] = 0;
    }
    else
    {
      validLinkLongMask |= validCursorLongMask;
    }

    m_segments[longId] &= validLinkLongMask;
  }

  public final long readLong( int numBits, long cursor[] )
              throws ArrayIndexOutOfBoundsException
  {
    // Reads numBits bits downward from the cursor, with the first bits read becoming the most
    // significant, and moves the cursor below them. Reading past the start long's bit 0 throws
    // ArrayIndexOutOfBoundsException.
    long bits = cursor[0];
    int stackID = (int)(( bits & m_cursorStackMask ) >>> m_blobSizeBits );

    long bitIndex = bits & ((( long )1 << m_blobSizeBits ) - 1 );
    int arrayIndex;
    long bitset[];
    if( bits >= 0 ) { // In start-stacks ??
      bitset = m_startStacks;
      arrayIndex = stackID;
    }
    else {
      bitset = m_segments;
      arrayIndex = (int)( bitIndex >>> kBitsPerLongShift );
    }

    // The low six bits of the index count the unread bits left in the current long: an index of 10
    // within a long means bits 0..9 are unread.
    int availableBitsInThisLong = (int)( bitIndex ) & 0x3F;
    long value = 0;
    while(true) {
      if( availableBitsInThisLong > 0 ) {
        int bitsToRead = numBits < availableBitsInThisLong ? numBits : availableBitsInThisLong;
        value <<= bitsToRead;
        // Takes the bitsToRead bits just below the top of the unread part.
        value |= (( bitset[arrayIndex] << ( 64 - availableBitsInThisLong )) >>> ( 64 - bitsToRead ));
        bitIndex -= bitsToRead;
        numBits -= bitsToRead;
        if(numBits == 0) {
          // The rebuilt cursor keeps the stack ID and the updated index, and bit 63 is set again
          // only while reading in segments.
          cursor[0] = ((long)stackID << m_blobSizeBits) | bitIndex;
          if( bitset == m_segments )
            cursor[0] |= 0x8000000000000000L;
          return value;
        }
      }

      if( bitset != m_segments ) {
        // There are no more bits in the long from which this bitstack is rooted...
        // Technically more of this bitstack exists, up to the stack's bottom, but
        // from the perspective of the call to this method, that's an underflow.
        throw new ArrayIndexOutOfBoundsException();
      }

      // Within a segment, the next long down has 64 bits. At a segment's first long, the link long
      // decides: non-negative means the start long comes next with 63 - m_blobSizeBits data bits.
      // Otherwise the previous segment's link long comes next, with data topping out at bit 62, or
      // m_numSegBits lower if it is linked further.
      if((arrayIndex & ((1 << kSegmentLongShift)-1)) != 0) {
        arrayIndex--;
        availableBitsInThisLong = 64;
      }
      else {
        // We are currently making that transition from one segment-stack to another.
        bits = bitset[ arrayIndex + (1 << kSegmentLongShift ) - 1 ];
        if( bits >= 0 ) // Pay dirt!
        {
          availableBitsInThisLong =
            63 - m_blobSizeBits;
          arrayIndex = stackID;
          bitIndex = availableBitsInThisLong;
          bitset = m_startStacks;
        }
        else {
          arrayIndex = (int)(( bits << 1 ) >>> m_segBitShift ) + 1;
          arrayIndex = ( arrayIndex << kSegmentLongShift ) - 1;
          availableBitsInThisLong = 63;
          if( bitset[ arrayIndex ] < 0 ) {
            availableBitsInThisLong -= m_numSegBits;
          }
          bitIndex = (( long )arrayIndex << kBitsPerLongShift ) + availableBitsInThisLong;
        }
      } // else we're at a new segment-segue??
    } // while the current stack still has bits...
  }

  public final long unpackEliasDelta( boolean decodeZero, long cursor[] )
              throws ArrayIndexOutOfBoundsException
  {
    // Decodes one Elias-delta code read downward: L zero bits, then an (L+1)-bit length N that
    // starts with 1, then the N - 1 low value bits under an implied leading 1. Example: 5 is coded
    // 0 11 01. One zero gives L = 1, the field 11 gives N = 3, and 1 << 2 | 01 gives 5.
    long bits = cursor[0];
    int stackID = (int)(( bits & m_cursorStackMask ) >>> m_blobSizeBits);

    long bitIndex = bits & ((( long )1 << m_blobSizeBits ) - 1 );
    long[] bitset; int arrayIndex;
    if( bits >= 0 ) { // In start-stacks ??
      bitset = m_startStacks;
      arrayIndex = stackID;
    }
    else {
      bitset = m_segments;
      arrayIndex = (int)( bitIndex >>> kBitsPerLongShift );
    }

    int availableBitsInThisLong = (int)( bitIndex ) & 0x3F;
    // A cursor exactly on a long boundary is first moved to the long below, with the same boundary
    // rules as readLong.
    if(availableBitsInThisLong == 0) {
      if( bitset != m_segments ) {
        throw new ArrayIndexOutOfBoundsException();
      }
      
      if( ( arrayIndex & ( ( 1 << kSegmentLongShift ) - 1 )) != 0) {
        arrayIndex--;
        availableBitsInThisLong = 64;
      }
      else {
        // We are currently making that transition from one segment-stack to another.
        bits = bitset[ arrayIndex + (1 << kSegmentLongShift ) - 1 ];
        if( bits >= 0 ) {
          availableBitsInThisLong =
            63 - m_blobSizeBits;
          arrayIndex = stackID;
          bitset = m_startStacks;
        }
        else {
          arrayIndex = (int)(( bits << 1 ) >>> m_segBitShift ) + 1;
          arrayIndex = ( arrayIndex << kSegmentLongShift ) - 1;
          availableBitsInThisLong = 63;
          if( bitset[ arrayIndex ] < 0 ) {
            availableBitsInThisLong -= m_numSegBits;
          }
        }
      } // else we've (presumably) landed on a segment-segue
    } // if we've landed on a segment-segue
      
    // Left-aligns the unread bits so the next bit to read sits at bit 63.
    bits = bitset[arrayIndex]
            << ( 64 - availableBitsInThisLong ); // chop off pos bits

    // Counts zeros by shifting until bit 63 is set; msbOfMSB minus the bits still available then
    // gives L.
    int msbOfMSB = availableBitsInThisLong;
    while( bits >= 0 && availableBitsInThisLong >= 0 ) {
      --availableBitsInThisLong;
      bits <<= 1;
    }

    // The zero run reached the end of this long, so counting continues in the next one. msbOfMSB
    // is rebased by that long's available bits, so the final subtraction still yields the total
    // zero count.
    if(bits >= 0) {
      if( bitset != m_segments ) {
        throw new ArrayIndexOutOfBoundsException();
      }
      
      if((arrayIndex & ((1 << kSegmentLongShift)-1)) != 0) {
        arrayIndex--;
        availableBitsInThisLong = 64;
        bits = bitset[arrayIndex];
      }
      else {
        // We are currently making that transition from one segment to the previous one.
        bits = bitset[arrayIndex + (1 << kSegmentLongShift ) - 1 ];
        if( bits >= 0 )
        {
          availableBitsInThisLong =
            63 - m_blobSizeBits;
          bitset = m_startStacks;
          arrayIndex = stackID;
          bits = bitset[ arrayIndex ] << ( m_blobSizeBits + 1 );
        }
        else {
          arrayIndex = (int)(( bits << 1 ) >>> m_segBitShift ) + 1;
          arrayIndex = ( arrayIndex << kSegmentLongShift ) - 1;
          availableBitsInThisLong = 63;
          if( bitset[ arrayIndex ] < 0 ) {
            availableBitsInThisLong -= m_numSegBits;
          }
          bits = bitset[arrayIndex]
                  << ( 64 - availableBitsInThisLong );
        }
      } // else we've (presumably) landed on a segment-segue
        
      msbOfMSB += availableBitsInThisLong;
      while( bits >= 0
          && availableBitsInThisLong >= 0 ) {
        --availableBitsInThisLong;
        bits <<= 1;
      }
    } // if no 'continuation' bits set...

    msbOfMSB -= availableBitsInThisLong;
    // With no zeros, a single 1 decodes as 1. With decodeZero, a second bit follows: 0 gives 0 and
    // 1 gives 1, and both bits are consumed.
    if(msbOfMSB == 0) {
     --availableBitsInThisLong;
     bits <<= 1;
     // If a zero is definitly a potential return...
     if(decodeZero == true) {
       if(availableBitsInThisLong == 0) {
        if( bitset != m_segments ) {
          throw new ArrayIndexOutOfBoundsException();
        }
        if((arrayIndex & ((1 << kSegmentLongShift)-1)) != 0) {
          arrayIndex--;
          availableBitsInThisLong = 64;
          bits = bitset[arrayIndex];
        }
        else {
          // We are currently making that transition from one segment to the previous one.
          bits = bitset[arrayIndex + (1 << kSegmentLongShift ) - 1 ];
          if( bits >= 0 ) {
            availableBitsInThisLong =
              63 - m_blobSizeBits;
            bitset = m_startStacks;
            arrayIndex = stackID;
            bits = bitset[ arrayIndex ] << ( m_blobSizeBits + 1 );
          }
          else {
            arrayIndex = (int)(( bits << 1 ) >>> m_segBitShift ) + 1;
            arrayIndex = ( arrayIndex << kSegmentLongShift ) - 1;
            availableBitsInThisLong = 63;
            if( bitset[ arrayIndex ] < 0 ) {
              availableBitsInThisLong -= m_numSegBits;
            }
            bits = bitset[arrayIndex]
                    << ( 64 - availableBitsInThisLong );
          }
        } // else we've (presumably) landed on a segment-segue
      } // if we've landed on a segment-segue
      --availableBitsInThisLong;
      if(bits >= 0) {
        // The cursor index is rebuilt as arrayIndex * 64 plus the bits still unread in that long.
        cursor[0] = (long)stackID << m_blobSizeBits | availableBitsInThisLong;
        if( bitset == m_segments )
          cursor[0] |= 0x8000000000000000L | ( (long)arrayIndex << kBitsPerLongShift );
        return 0;
      }
     }
     cursor[0] = (long)stackID << m_blobSizeBits | availableBitsInThisLong;
     if( bitset == m_segments )
       cursor[0] |= 0x8000000000000000L | ( (long)arrayIndex << kBitsPerLongShift );
     return 1;
    } // if no bits were eaten...

    long valueToReturn;
    int msbOfValue;
    // Six zeros mark a raw value: the 64 bits starting at the current 1 bit are returned as they
    // are, with no length field.
    if(msbOfMSB == 6) { // This is the full-value?
      valueToReturn = bits;
      msbOfValue = 64;
    }
    else {
      msbOfMSB++; // account for the 0 MSB (length doesn't include it)
      // Takes the length field, including its leading 1, from the top of bits. If the field runs
      // past this long, its missing low bits are zero and are filled from the next long below.
      msbOfValue = (int)( bits
                          >>> ( 64 - msbOfMSB ));

      if( msbOfMSB < availableBitsInThisLong ) { // it's great till here!
        availableBitsInThisLong -= msbOfMSB;
        bits <<= msbOfMSB;
      }
      else {
        // bitsInNextLong is 0 when the field ends exactly at this long's end; the move still
        // happens so that bits is positioned at the value.
        int bitsInNextLong = msbOfMSB - availableBitsInThisLong;

        if( bitset != m_segments ) {
          throw new ArrayIndexOutOfBoundsException(); // no more bits from which to read...
        }
      
        if((arrayIndex & (( 1 << kSegmentLongShift )-1 )) != 0) {
          arrayIndex--;
          availableBitsInThisLong = 64;
          bits = bitset[arrayIndex];
        }
        else {
          bits = bitset[arrayIndex + (1 << kSegmentLongShift ) - 1 ];
          if( bits >= 0 ) // Pay dirt!
          {
            availableBitsInThisLong =
                    63 - m_blobSizeBits;
            bitset = m_startStacks;
            arrayIndex = stackID;
            bits = bitset[ arrayIndex ] << ( m_blobSizeBits + 1 );
          }
          else {
            arrayIndex = (int)(( bits << 1 ) >>> m_segBitShift ) + 1;
            arrayIndex = ( arrayIndex << kSegmentLongShift ) - 1;
            availableBitsInThisLong = 63;
            if( bitset[ arrayIndex ] < 0 ) {
              availableBitsInThisLong -= m_numSegBits;
            }
            bits = bitset[arrayIndex]
                    << ( 64 - availableBitsInThisLong );
          }
        } // else we're at a link-long
  
        if( bitsInNextLong != 0 ) { // Remaining length bits are in the next long?
          msbOfValue |= (int)( bits >>> ( 64 - bitsInNextLong ));
          availableBitsInThisLong -= bitsInNextLong;
          bits <<= bitsInNextLong;
        }
      }
      // N - 1 value bits follow, and the leading 1 is implied by the shift.
      --msbOfValue;
      valueToReturn = (( long )1 << msbOfValue )
                | ( bits >>> ( 64 - msbOfValue ));
    } // unless the whole value came in this long...

    // The value bits may span this long, the next one and, when that one is short (the start long
    // or a linked link long), a third.
    if( msbOfValue <= availableBitsInThisLong ) { // value ends within the current long?
      availableBitsInThisLong -= msbOfValue;
    }
    else
    {
      int bitsInNextLong = msbOfValue - availableBitsInThisLong;

      if( bitset != m_segments ) {
        throw new ArrayIndexOutOfBoundsException();
      }
      
      // Move onto the next index in the stack...
      if((arrayIndex & ((1 << kSegmentLongShift)-1)) != 0) {
        arrayIndex--;
        availableBitsInThisLong = 64;
        bits = bitset[arrayIndex];
      }
      else {
        // We are currently making that transition from one section to another.
        bits = bitset[arrayIndex + (1 << kSegmentLongShift ) - 1 ];
        if( bits >= 0 )
        {
          availableBitsInThisLong =
            63 - m_blobSizeBits;
          bitset = m_startStacks;
          arrayIndex = stackID;
          bits = bitset[ arrayIndex ] << ( m_blobSizeBits + 1 );
        }
        else {
          arrayIndex = (int)(( bits << 1 )
                      >>> m_segBitShift ) + 1;
          arrayIndex = ( arrayIndex << kSegmentLongShift ) - 1;
          availableBitsInThisLong = 63;
          if( bitset[ arrayIndex ] < 0 ) {
            availableBitsInThisLong -= m_numSegBits;
          }
          bits = bitset[arrayIndex]
                  << ( 64 - availableBitsInThisLong );
        }
      }
      // Read in remaining bits of value out of RSH
      valueToReturn |= bits >>> ( 64 - bitsInNextLong );

      // The next long ran out first. Its OR left the low bitsInFinalLong bits zero, and they are
      // taken from the long after it.
      if(bitsInNextLong > availableBitsInThisLong) {
        int bitsInFinalLong = bitsInNextLong - availableBitsInThisLong;
        if( bitset != m_segments ) {
          throw new ArrayIndexOutOfBoundsException();
        }
      
        // Adjust position to the next index in the array, if there is one...
        if((arrayIndex & ((1 << kSegmentLongShift)-1)) != 0) {
          arrayIndex--;
          availableBitsInThisLong = 64;
        }
        else {
          bits = bitset[arrayIndex + (1 << kSegmentLongShift ) - 1 ];
          if( bits >= 0 )
          {
            availableBitsInThisLong =
                    63 - m_blobSizeBits;
            bitset = m_startStacks;
            arrayIndex = stackID;
          }
          else {
            arrayIndex = (int)(( bits << 1 ) >>> m_segBitShift ) + 1;
            arrayIndex = ( arrayIndex << kSegmentLongShift ) - 1;
            availableBitsInThisLong = 63;
            if( bitset[ arrayIndex ] < 0 ) {
              availableBitsInThisLong -= m_numSegBits;
            }
          }
        }

        valueToReturn |= ( bitset[ arrayIndex ] >>> ( availableBitsInThisLong - bitsInFinalLong ))
                          & (( 1L << bitsInFinalLong ) - 1 );

        availableBitsInThisLong -= bitsInFinalLong;
      }
      else {
        availableBitsInThisLong -= bitsInNextLong; 
      }
    } // if the whole value was not in that original long...

    cursor[0] = ((long)stackID << m_blobSizeBits) | availableBitsInThisLong;
    if( bitset == m_segments )
      cursor[0] |= 0x8000000000000000L | ( (long)arrayIndex << kBitsPerLongShift );
    return valueToReturn;
  }

  public final boolean atStackBottom(long cursorValue)
  {
    // True only for a start-long cursor at index 0; a segment cursor on a long boundary has bit 63
    // set and is not the bottom.
    if((cursorValue & (kStackBottomCursorMask)) == 0) return true;
    return false;
  }

  public final void truncate( long cursor[] )
  {
    // Removes the part of the stack below the cursor and keeps the bits above it.
    long cursorBits = cursor[0];
    int stackID = (int)(( cursorBits & m_cursorStackMask ) >>> m_blobSizeBits );
    long bitIndex = cursorBits & ((( long )1 << m_blobSizeBits ) - 1 );
    long segBits = m_startStacks[stackID];

    if( cursorBits >= 0 ) { // Cursor is in the start-stack long?
      int bitId = (int)( bitIndex & 0x7FFFFFFFFFFFFFFFL );
      if( bitId != 0 ) {
        // In-long stack: shifts the bits above the cursor down to bit 0 and stores their count.
        // Example: 20 bits with the cursor at 8 leave bits 8..19 as bits 0..11, with a count of
        // 12.
        if( segBits >= 0 ) {
          int currentTop = (int)(( segBits << 1 ) >>> 58 );
          int newTop = currentTop - bitId;
          m_startStacks[stackID] =
            ( segBits >>> bitId & (( 1L << newTop ) - 1 ))
              | ((long)newTop << 57);
        }
        else {
          // Segment stack with the cursor in the start long: it is folded back to in-long form
          // only when the top segment is the chain's first and the test below holds. Since
          // m_numSegBits = m_blobSizeBits - kBitsPerSegment, the test bounds validBitsInLink +
          // segBitOffset below 63 - kBitsPerSegment. Only the segment's first long is read.
          long stackTop = ( segBits << 1 ) >>> ( 64 - m_blobSizeBits );
          int segIndex = (int)( stackTop >> kBitsPerSegment );
          if( m_segments[(( segIndex + 1 ) << kSegmentLongShift ) - 1 ] >= 0 ) {
            int segBitOffset = (int)( stackTop & (( 1 << kBitsPerSegment ) - 1 ));
            if( segBitOffset < bitId + m_numSegBits ) {
              int validBitsInLink = ( 63 - m_blobSizeBits ) - bitId;
              // The new entry holds the start-long bits above the cursor at the bottom, the
              // segment's bits above them, and their total as the count in bits 57..62.
              m_startStacks[stackID] =
                  (( segBits >>> bitId )
                    & (( 1L << validBitsInLink ) - 1 ))
                  | ( m_segments[ segIndex << kSegmentLongShift ] << ( 64 - segBitOffset )
                    >>> ( ( 64 - segBitOffset ) - validBitsInLink ))
                  | ((long)( validBitsInLink + segBitOffset ) << 57);
              m_allocSet.freeBit( segIndex );
            }
          }
        }
      }
      return;
    }

    int cursorSegId = (int)(( bitIndex ) >>> kBitsPerSegment );
    long stackTop = ( segBits << 1 ) >>> ( 64 - m_blobSizeBits );
    boolean compressedBackToStartStack = false;
    if(cursorSegId == stackTop >>> kBitsPerSegment )
    {
      // If return cursor is in the top segment...
      int bitsUsedInTopSegment = (int)( stackTop - bitIndex );
      // At most 57 bits above the cursor fit an in-long stack, so in that case they are copied
      // into the start entry and the top segment is freed.
      compressedBackToStartStack = ( bitsUsedInTopSegment <= 57 );
      if( compressedBackToStartStack ) { // Shift/Compact the top partial segment into the segment-stack array...
        if( bitsUsedInTopSegment == 0 ) { // Nothing left in the top segment
          m_startStacks[ stackID ] = 0;
        }
        else {
          int arrayIndex = (int)( stackTop >>> kBitsPerLongShift );
          bitsUsedInTopSegment = (( bitsUsedInTopSegment - 1 ) & (( 1 << kBitsPerLongShift ) - 1 )) + 1;
          int bitsInLong = (int)( stackTop ) & (( 1 << kBitsPerLongShift ) - 1 );

          // The top long supplies its low bitsInLong bits as the upper part, and the long below
          // supplies its top bitsInPrevLong bits as the lower part.
          int bitsInPrevLong = bitsUsedInTopSegment - bitsInLong;
          long stackBits = m_segments[ arrayIndex ] << ( 64 - bitsInLong ) >>> ( 64 - bitsUsedInTopSegment );
          if( bitsInPrevLong > 0 ) {
            stackBits |= ( m_segments[ arrayIndex - 1 ] >>> ( 64 - bitsInPrevLong ));
          }

          m_startStacks[ stackID ] =
            (
              ( stackBits )
              | ((long)bitsUsedInTopSegment << 57)
            )
            & 0x7FFFFFFFFFFFFFFFL;
        }
        m_allocSet.freeBit( cursorSegId );
      }
    }

    // segBits keeps the cursor segment's link as it was before any change, so the loop at the end
    // can free every segment below it.
    int arrayIndex = (( cursorSegId + 1 ) << kSegmentLongShift ) - 1;
    segBits = m_segments[arrayIndex];
    if(!compressedBackToStartStack && (( segBits & 0x8000000000000000L ) != 0 ))
    { // IF we only removed a partial segment???
      if(cursorSegId == stackTop >>> kBitsPerSegment )
      { // and we didn't collapse the segment into the parent stack
        // Then modify the existing stack start to reflect the current
        // positoin
        m_segments[arrayIndex] = segBits & 0x7FFFFFFFFFFFFFFFL;
      }
      else
      { // Remove all segments above current position (and only
        // the partial fragment of this one
        m_segments[arrayIndex] =
          ( segBits << m_numSegBits ) & 0x7FFFFFFFFFFFFFFFL;
  
        // A full lower segment gains the m_numSegBits bits its ID occupied. Its whole content is
        // shifted up by that many bits, long by long, so the top stays at bit 62 of the link long,
        // where readers of an unlinked link long start.
        do {
          m_segments[arrayIndex] |= m_segments[arrayIndex-1] >>> m_segBitShift;
          --arrayIndex;
          m_segments[arrayIndex] <<= m_numSegBits;
        } while((arrayIndex & ((1 << kSegmentLongShift ) - 1)) != 0);
      }
    }

    // Frees every segment below the cursor's segment by following the saved link.
    while( segBits < 0 ) {
      int segmentId = (int)(( segBits << 1 ) >>> m_segBitShift );
      m_allocSet.freeBit( segmentId );
      segBits = m_segments[(( segmentId + 1 ) << ( kSegmentLongShift )) - 1 ];
    }
  }

  public final void verifyCacheIntegrety()
  {
    // Rebuilds the set of used segments by walking the chain of every start entry, then compares
    // it with m_allocSet, printing Oops when the count or the bits differ.
    AllocationSet allocSet = new AllocationSet( 1 << (( m_blobSizeBits - kBitsPerSegment ) - kBitsPerLongShift ));
    int numberOfSegmentsAllocatedInCache = m_allocSet.cardinality();
    for(int lstCnt=0; lstCnt<m_startStacks.length; ++lstCnt) {
      long debugbits = m_startStacks[lstCnt];
      while( debugbits < 0 ) {
        int debugSegId = (int)(( debugbits << 1 ) >>> m_segBitShift );
        allocSet.setBit( debugSegId );
        debugbits = m_segments[(( debugSegId + 1 ) << ( kSegmentLongShift )) - 1 ];
      }
    }

    if( ( numberOfSegmentsAllocatedInCache != allocSet.cardinality())
            || ( m_allocSet.debugBitsAreEqual( allocSet ) == false ))
      System.out.println("Oops");
  }

  public final void printCacheHeuristics()
  {
    // Ten buckets of chain length in segments, with the last bucket collecting 9 or more; stack 0
    // is reported on its own.
    int stackLengthCounts[] = new int[10];
    long debugbits;
    int metricStack = 0;
    for(int lstCnt=0; lstCnt<m_startStacks.length; ++lstCnt) {
      debugbits = m_startStacks[lstCnt];
      int count = 0;
      while( debugbits < 0 ) {
        int debugSegId = (int)(( debugbits << 1 ) >>> m_segBitShift );
        debugbits = m_segments[(( debugSegId + 1 ) << ( kSegmentLongShift )) - 1 ];
        count++;
      }
      if(lstCnt == kMetricStackID)
        metricStack = count;
      else
        stackLengthCounts[ (count < 9) ? count : 9 ]++;
    }

	System.out.println( "Heursitics: Metric stack=" + metricStack + " segments. Stacks: ["
						+ stackLengthCounts[0] + "/"
						+ stackLengthCounts[1] + "/"
						+ stackLengthCounts[2] + "/"
						+ stackLengthCounts[3] + "/"
						+ stackLengthCounts[4] + "/"
						+ stackLengthCounts[5] + "/"
						+ stackLengthCounts[6] + "/"
						+ stackLengthCounts[7] + "/"
						+ stackLengthCounts[8] + "/"
						+ stackLengthCounts[9] + "]" );
  }

  // ===================================================================================

  public interface SeverableBitstackOutOfMemoryHandler
  {
    /**
     * This method is called in response to the bit-stacks having run out of memory. The
     * handler may be able to respond by identifying some in-use cache segments which are no
     * longer needed. If the caller is able to reclaim memory, it should return the
     * segment identifier, having first freed it with the passed AllocationSet. If the
     * caller can not reclaim any memory segments, it should throw an exception.
     *
     * @param necessitousAllocationSet an AllocationSet which needs a free segment
     * @return an un-allocated segment identifier
     * @throws OutOfMemoryError if no memory segment can be reclaimed
     */
    public int handleOutOfMemoryEvent( AllocationSet necessitousAllocationSet )
            throws OutOfMemoryError;
  }
}
