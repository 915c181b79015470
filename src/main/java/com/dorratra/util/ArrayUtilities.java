package com.dorratra.util;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Utility methods for operating on arrays
 */
public class ArrayUtilities {

    /**
     * Utilty method to append <code>pObject</code> to <code>pSourceArray</code>. The returned array is type pCarrierClass.
     * <code>pSourceArray</code> is lost.
     * 
     * @param pSourceArray
     *            An array of Objects to lengthen
     * @param pObject
     *            The Object to be appended to pSourceArray
     * @param pCarrierClass
     *            The Class of the array to be returned
     * @return A new array of type pCarrierClass containing all of the entries in pSourceArray. Entries in targetArray
     *                point to the same entries in pSourceArray.
     */
    public static Object[] addElementToObjectArray(Object[] pSourceArray,
                                                   Object pObject,
                                                   Class pCarrierClass) {
        // pSourceArray must be non-null. pCarrierClass must accept every existing entry and
        // pObject, or arraycopy or the store throws ArrayStoreException.
        int size = pSourceArray.length;
        Object[] targetArray = (Object[]) Array.newInstance(pCarrierClass, size + 1);
        System.arraycopy(pSourceArray, 0, targetArray, 0, size);
        targetArray[size] = pObject;
        return targetArray;
    }

    /**
     * Utilty method to remove <code>pObject</code> from <code>pSourceArray</code>. The returned array is type pCarrierClass.
     * <code>pSourceArray</code> is lost.
     * 
     * @param pSourceArray
     *            An array of Objects to shorten
     * @param pObject
     *            The Object to be removed from pSourceArray
     * @param pCarrierClass
     *            The Class of the array to be returned
     * @return A new array of type pCarrierClass with <code>pObject</code> removed. Entries in targetArray point to the
     *                same entries in pSourceArray.
     */
    public static Object[] removeElementFromObjectArray(Object[] pSourceArray,
                                                        Object pObject,
                                                        Class pCarrierClass) {
        int size = pSourceArray.length;
        Object[] targetArray;
        for (int j = 0; j < size; j++) {
            // Matches by identity, so an equal but distinct object is not removed. Only the first
            // occurrence is removed.
            if (pSourceArray[j] == pObject) {
                targetArray = (Object[]) Array.newInstance(pCarrierClass, size - 1);

                if (size == 1)
                    return targetArray;

                int sourcePos = 0;
                int destPos = 0;
                // The entries before j keep their positions. The entries after j shift left by
                // one, so removing index 1 from [a,b,c] gives [a,c].
                int len = j;
                System.arraycopy(pSourceArray, sourcePos, targetArray, destPos, len);

                // one element has been removed, so the target holds size - 1 entries
                if (size - 1 > len)
                    System.arraycopy(pSourceArray, j + 1, targetArray, j, (size - 1) - len);

                return targetArray;
            }
        }
        // When nothing matches, the same array instance is returned, not a copy of type
        // pCarrierClass.
        return pSourceArray;
    }

    /**
     *Returns an array with the object that---equals---the argument (pObject) removed
     * @param pSourceArray array of objects
     * @param pObject - the object in the array is checked to see if it is equal to pObject with a equals method call
     * @param pCarrierClass the class of array type to return
     * @return a new array with the element  not present
     */
    public static Object[] removeEqualedElementFromObjectArray(Object[] pSourceArray,
                                                        Object pObject,
                                                        Class pCarrierClass) {
        int size = pSourceArray.length;
        Object[] targetArray;
        for (int j = 0; j < size; j++) {
            // Calls equals() on each entry, so a null entry before the match throws
            // NullPointerException. A null pObject never matches.
            if (pSourceArray[j].equals(pObject)) {
                targetArray = (Object[]) Array.newInstance(pCarrierClass, size - 1);

                if (size == 1)
                    return targetArray;

                int sourcePos = 0;
                int destPos = 0;
                int len = j;
                System.arraycopy(pSourceArray, sourcePos, targetArray, destPos, len);

                // one element has been removed, so the target holds size - 1 entries
                if (size - 1 > len)
                    System.arraycopy(pSourceArray, j + 1, targetArray, j, (size - 1) - len);

                return targetArray;
            }
        }
        // When nothing matches, the same array instance is returned unchanged.
        return pSourceArray;
    }
    
    /**
     * Utilty method to insert <code>pObject</code> into <code>pSourceArray</code> at position
     * <code>pInsertionIndex</code>. The returned array is type pCarrierClass. <code>pSourceArray</code> is lost.
     * 
     * @param pSourceArray
     *            An array of Objects to lengthen
     * @param pObject
     *            The Object to be inserted into pSourceArray
     * @param pInsertionIndex
     *            The index in the returned array at which <code>pObject</code> is to be inserted; -1 appends
     * @param pCarrierClass
     *            The Class of the array to be returned
     * @return A new array of type pCarrierClass containing all of the entries in pSourceArray and <code>pObject</code>
     *                at position <code>pInsertionIndex</code>. Entries in targetArray point to the same entries in
     *                pSourceArray.
     */
    public static Object[] insertElementIntoObjectArray(Object[] pSourceArray,
                                                        Object pObject,
                                                        int pInsertionIndex,
                                                        Class pCarrierClass) {
        int size = pSourceArray.length;
    	Object[] targetArray = (Object[]) Array.newInstance(pCarrierClass, size + 1);
        // Only -1 means append. Any other index outside 0 to size makes arraycopy throw
        // IndexOutOfBoundsException.
        if (pInsertionIndex == -1)
        	pInsertionIndex = size;
        System.arraycopy(pSourceArray, 0, targetArray, 0, pInsertionIndex);
        //     From source to dest... 0...pInsertionIndex
        targetArray[pInsertionIndex] = pObject;
        // Shifts the tail right by one. Inserting x at 1 into [a,b] gives [a,x,b].
        System.arraycopy(pSourceArray, pInsertionIndex, targetArray, pInsertionIndex + 1, size - pInsertionIndex);
        return targetArray;
    }

    /**
     * Utilty method to replace the entry of <code>pSourceArray</code> at position
     * <code>pChangeIndex</code> with <code>pObject</code>. Returned is a new array of type pCarrierClass.
     * <code>pSourceArray</code> is lost.
     * 
     * @param pSourceArray
     *            An array of Objects to modify
     * @param pObject
     *            The Object to be placed into pSourceArray
     * @param pChangeIndex
     *            The index in the array at which <code>pObject</code> is to be placed
     * @param pCarrierClass
     *            The Class of the array to be returned
     * @return A new array of type pCarrierClass containing all of the entries in pSourceArray and <code>pObject</code>
     *                at position <code>pChangeIndex</code>. Entries in targetArray point to the same entries in
     *                pSourceArray.
     */
    public static Object[] changeElementInObjectArray(Object[] pSourceArray,
                                                        Object pObject,
                                                        int pChangeIndex,
                                                        Class pCarrierClass) {
        int size = pSourceArray.length;
        Object[] targetArray = (Object[]) Array.newInstance(pCarrierClass, size);
        // pChangeIndex must be within 0 to size-1. The result has the same length as the source.
        System.arraycopy(pSourceArray, 0, targetArray, 0, pChangeIndex);
        //     From source to dest... 0...pChangeIndex
        targetArray[pChangeIndex] = pObject;
        System.arraycopy(pSourceArray, pChangeIndex + 1, targetArray, pChangeIndex + 1, (size) - (pChangeIndex + 1));
        return targetArray;
    }
    
    
    /**
     * Returns a new array with an element that has been transposed from one index to another index in the existing one.
     * Optionally, a copied element placed at the new location.
     * 
     * @param pSourceArray
     *            the array of objects to be transposed
     * @param pFromIndex
     *            the index of the source to be transposed
     * @param pToIndex
     *            the index into the array where the new element will be placed
     * @param pCopy
     *            true = element is copied to the new position; false = element is moved to the new position
     * @param pCarrierClass
     *            the carrier class for the new array
     * @return a new array with the element moved or copied to the new location
     */
    public static Object[] transposeElementInArray(Object[] pSourceArray,
                                                     int pFromIndex,
                                                     int pToIndex, boolean pCopy, Class pCarrierClass) {
        
        // pToIndex is an index in the array after insertion. A value of -1 appends the element at
        // the end.
        Object itemToTranspose = pSourceArray[pFromIndex];
        Object[] pTransposedArray = insertElementIntoObjectArray(pSourceArray, itemToTranspose, pToIndex, pCarrierClass);
        if (!pCopy) {
            // Inserting before the original slot pushes it one place right. Moving index 2 to 0 in
            // [a,b,c] gives [c,a,b,c], and then index 3 is removed to give [c,a,b].
            if (pToIndex != -1 && pToIndex < pFromIndex) {
                pFromIndex = pFromIndex + 1;
            }
            pTransposedArray = removeIndexedElementFromObjectArray(pTransposedArray, pFromIndex, pCarrierClass);
        }

        return pTransposedArray;
    }
    
    /**
     * Utilty method to remove the entry of <code>pSourceArray</code> at position
     * <code>pRemovalIndex</code>. The returned array is type pCarrierClass. <code>pSourceArray</code> is lost.
     * 
     * @param pSourceArray
     *            An array of Objects to shorten
     * @param pRemovalIndex
     *            The index of the entry to be removed from the source array
     * @param pCarrierClass
     *            The Class of the array to be returned
     * @return A new array of type pCarrierClass which is one entry smaller than pSourceArray. Entries in targetArray
     *                point to the same entries in pSourceArray.
     * @exception ArrayIndexOutOfBoundsException
     *                The index of the entry to be removed from the source array is out of range
     */
    public static Object[] removeIndexedElementFromObjectArray(Object[] pSourceArray,
                                                               int pRemovalIndex,
                                                               Class pCarrierClass) {
        int size = pSourceArray.length;
        Object[] targetArray ;
        targetArray = (Object[]) Array.newInstance(pCarrierClass, size - 1);
        // An empty source makes newInstance throw NegativeArraySizeException before this check is
        // reached.
        if (size == 1 && pRemovalIndex == 0)
            return targetArray;
        else {
            // With one element, any index other than 0 is reported with that index.
            if (size == 1)
                throw new ArrayIndexOutOfBoundsException(pRemovalIndex);
            System.arraycopy(pSourceArray, 0, targetArray, 0, pRemovalIndex);
            // size - pRemovalIndex - 1 is the length of the tail after the removed slot. Removing
            // index 1 from a 4-element array copies 2 entries.
            System.arraycopy(pSourceArray, pRemovalIndex + 1, targetArray, pRemovalIndex, size - pRemovalIndex - 1);
            return targetArray;
        }
    }

    /**
     * Utility method to change the array's component type.
     * <code>src</code> must be an instance of <code>Object []</code>
     * The component Class for <code>dest</code> must be a super class or implement the interface of the component Class
     * of <code>src</code>.
     * 
     * @param src
     *            source array to be mutated
     * @param componentClass
     *            Class of the component type for the destination array
     * @return <code>src</code>'s elements are copied to the new array of type <code>componentClass</code>
     */
    public static Object[] mutateArray(Object[] src, Class componentClass) {
        int length = Array.getLength(src);
        Object[] dest = (Object [])Array.newInstance(componentClass, length);
        // Copies all entries, because dest has the same length. An entry that is not an instance
        // of componentClass throws ArrayStoreException.
        arraycopy(src, dest);
        return dest;
    }
    
    /**
     * Copies the elements of <code>src</code> into <code>dest</code> until either <code>dest</code> or <code>src</code> are
     * exhausted.
     * 
     * @param src
     *            the source to copy from
     * @param dest
     *            the target to copy the source to
     */
    public static void arraycopy(Object[] src, Object[] dest) {
        int srcLength = Array.getLength(src);
        int destLength = Array.getLength(dest);
        // Copies min(srcLength, destLength) entries, so longer sources are silently truncated.
        int count = srcLength > destLength ? destLength : srcLength;
        
        System.arraycopy(src, 0, dest, 0, count);
    }

    /**
     * Copies all of the elements of <code>src</code> into <code>dest</code>
     * 
     * @param src
     *            the source to copy
     * @param dest
     *            the target to copy the source to
     * @throws <code>ArrayIndexOutOfBoundsException</code>if the <code>dest</code> array's length is smaller than <code>src</code>'s
     */
	public static void arraycopy(Object[] src, Object[] dest, boolean ensureWholeArrayCopied) {
	    // The flag is not read, and this overload always requires the whole of src to fit in dest.
	    int srcLength = Array.getLength(src);
	    int destLength = Array.getLength(dest);
	    
	    if (srcLength > destLength) {
	        // The exception reports destLength + 1 as the index, not the first index that would
	        // overflow.
	        throw new ArrayIndexOutOfBoundsException(destLength + 1);
	    }
	    System.arraycopy(src, 0, dest, 0, srcLength);
	}
    
    /**
     * Accepts an array of <code>int</code>s and returns an array of <code>Integer</code>s
     * 
     * @param pArray
     *            A non-null
     * @return non-null
     */
    public static Integer[] intArrayToIntegerArray(int[] pArray) {
        int size = pArray.length;
        Integer[] intArray = new Integer[size];
        for (int i = 0; i < size; i++) {
            // Each value is boxed with a new Integer, so entries are distinct objects even for
            // equal ints.
            intArray[i] = new Integer(pArray[i]);
        }
        return intArray;
    }

    /**
     * Returns an array containing all of the items in <code>pEnumeration</code>
     * 
     * @param pEnumeration
     *            Source Enumeration
     * @param pElementClass
     *            Class of the component type for the destination array
     * @return Object[] All of pEnumeration's entries
     */
    public static Object[] getArrayFromEnumeration(Enumeration pEnumeration, Class pElementClass) {
        Vector v = new Vector();
        while (pEnumeration.hasMoreElements()) {
            v.addElement(pEnumeration.nextElement());
        }
        // Every element must be an instance of pElementClass, or copyInto throws
        // ArrayStoreException.
        Object[] entries = (Object[]) Array.newInstance(pElementClass, v.size());
        v.copyInto(entries);
        return entries;
    }

    /**
     * Copies the elements of <code>src</code> into <code>dest</code> until either <code>dest</code> or <code>src</code> are
     * exhausted.
     * 
     * @param src
     *            the source to copy from
     * @param dest
     *            the target to copy the source to
     */
    public static void byteArrayToCharArray(byte[] src, char[] dest) {
        int srcLength = Array.getLength(src);
        int destLength = Array.getLength(dest);
        
        int count = srcLength > destLength ? destLength : srcLength;
        for (int i = 0; i < count; i++) {
            // The cast sign-extends bytes, so byte -1 becomes char 0xFFFF, not 0xFF.
            dest[i] = (char)src[i];
        }
    }

    /**
     * Copies the elements of <code>src</code> into <code>dest</code> until either <code>dest</code> or <code>src</code> are
     * exhausted.
     * 
     * @param src
     *            the source to copy from
     * @param dest
     *            the target to copy the source to
     */
    public static void charArrayToByteArray(char[] src, byte[] dest) {
        int srcLength = Array.getLength(src);
        int destLength = Array.getLength(dest);
        
        int count = srcLength > destLength ? destLength : srcLength;
        for (int i = 0; i < count; i++) {
            // The cast keeps only the low 8 bits of each char, so characters above 0xFF lose data.
            dest[i] = (byte)src[i];
        }
    }
    /**
     * Returns a <code>Vector</code> containing all of the objects in the array.
     * 
     * @param pObjectArray
     * @return Vector of the array elements (shallow), or null if <code>pObjectArray</code> is null
     */
    public static Vector convertToVector(Object[] pObjectArray) {
        // A null input gives a null result rather than an empty Vector.
        Vector v = (pObjectArray == null) ? null : new Vector();
        if (v != null) {
            for (int i = 0; i < pObjectArray.length; i++) {
                v.addElement(pObjectArray[i]);
            }
            return v;
        }
        return v;
    }
    
    /**
     * Returns an array containing all of the entries in pVector
     * 
     * @param pVector
     * @return Object[] All of <code>pVector</code>'s entries
     */
    public static Object[] vectorToArray(Vector pVector, Class pElementClass) {
        Object[] array = (Object[]) Array.newInstance(pElementClass, pVector.size());
        int i = 0;
        for (Enumeration e = pVector.elements(); e.hasMoreElements();) {
            Object o = e.nextElement();
            array[i++] = o;
        }
        return array;
    }

    /**
     * Returns an array containing all of the <code>Double</code> entries in pDoubleCollection
     * 
     * @param pDoubleCollection
     * @return double[] All of <code>pDoubleCollection</code>'s entries
     */
    public static double[] doubleCollectionToArray(Collection pDoubleCollection) {
        // The collection must hold only Double values, or the cast throws ClassCastException. Its
        // size must not change during the copy.
        double[] array = new double[pDoubleCollection.size()];
        int i = 0;
        for (Iterator it = pDoubleCollection.iterator(); it.hasNext(); i++) {
            array[i] = ((Double) it.next()).doubleValue();
        }
        return array;
    }

    /**
     * Returns an array containing all of the <code>Long</code> entries in pLongCollection
     * 
     * @param pLongCollection
     * @return long[] All of <code>pLongCollection</code>'s entries
     */
    public static long[] longCollectionToArray(Collection pLongCollection) {
        // The collection must hold only Long values, or the cast throws ClassCastException.
        long[] array = new long[pLongCollection.size()];
        int i = 0;
        for (Iterator it = pLongCollection.iterator(); it.hasNext(); i++) {
            array[i] = ((Long) it.next()).longValue();
        }
        return array;
    }

    /**
     * Returns boolean value based upon whether the contents of the incoming array are the SAME
     * 
     * @param pObjArray1 Object[]
     * @param pObjArray2 Object[]
     * @return boolean
     */
    public static boolean equal(Object[] pObjArray1, Object[] pObjArray2) {
        boolean ans = false;
        if (pObjArray1.length == pObjArray2.length) {
            ans = true;
            for (int i = 0; i < pObjArray1.length && ans; i++) {
                // Uses equals() on the first array's elements, so a null there throws
                // NullPointerException.
                ans = pObjArray1[i].equals(pObjArray2[i]);
            }
        }
        return ans;
    }
    
    /**
     * Returns boolean value based upon whether the contents of the incoming array are the SAME
     * 
     * @param pArray1 double[]
     * @param pArray2 double[]
     * @return boolean
     */
    public static boolean equal(double[] pArray1, double[] pArray2) {
        boolean ans = false;
        if (pArray1.length == pArray2.length) {
            ans = true;
            for (int i = 0; i < pArray1.length && ans; i++) {
                // Uses ==, so NaN never equals itself, while 0.0 and -0.0 compare equal.
                ans = pArray1[i] == pArray2[i];
            }
        }
        return ans;
    }

    /**
     * Utility method for comparing two arrays where the order of the elements does not matter.
     * 
     * @param pArray1
     * @param pArray2
     * @return true if both arrays hold equal elements, regardless of order
     */
	public static boolean equalsIgnoreOrder(Object[] pArray1, Object[] pArray2) {
		
		//
		// easy test
		if (pArray1.length != pArray2.length) {
			return false;
		}
		
		// Marks entries of pArray2 already matched, so duplicates must pair one-to-one. [a,a,b]
		// does not equal [a,b,b].
		boolean[] checkedArray = new boolean[pArray1.length];
		for (int j = 0; j < pArray1.length; j++) {
			
			//
			// did we find at least one match?
			boolean match = false;
			
			for (int k = 0; k < pArray2.length; k++) {
				// Calls equals() on pArray1's elements, so a null there throws
				// NullPointerException.
				if (!checkedArray[k] && pArray1[j].equals(pArray2[k])) {
					checkedArray[k] = true;
					match = true;
					break;
				}
			}
			if (!match) {
				return false;
			}
		}
		
		return true;
	}

   /**
     * rePactors an array with the element at the specified index moved to the 0
     * position. The rest of the array is rePacked with the previous contents.
     * 
     * @param pObjectArray
     *            a list of objects
     * @param pIndex
     *            the index to move
     */
    public static void moveElementToFront(Object[] pObjectArray, int pIndex) {
        // Index 0 and negative indexes leave the array unchanged. An index at or beyond the length
        // throws.
        if (pIndex > 0) {
            Object temp = pObjectArray[pIndex];
            // arraycopy handles the overlap. Moving index 2 in [a,b,c] to the front gives [c,a,b].
            System.arraycopy(pObjectArray, 0, pObjectArray, 1, pIndex);
            pObjectArray[0] = temp;
        }
    }

    /**
     * rePactors an array with the element at the specified index moved to the
     * last position. The rest of the array is rePacked with the contents.
     * 
     * @param pObjectArray
     *            a list of objects
     * @param pIndex
     *            the index to move
     */
    public static void moveElementToBack(Object[] pObjectArray, int pIndex) {
        Object temp = pObjectArray[pIndex];
        // This method has no guard, so a negative or too-large index throws. For [a,b,c] and index
        // 0 the result is [b,c,a].
        System.arraycopy(pObjectArray, pIndex + 1, pObjectArray, pIndex, pObjectArray.length - pIndex - 1);
        pObjectArray[pObjectArray.length - 1] = temp;
    }

    /**
     * rePactors an array with the element at the specified index moved to the 0
     * position. The rest of the array is rePacked with the previous contents.
     * 
     * @param pDoubleArray
     *            a list of doubles
     * @param pIndex
     *            the index to move
     */
    public static void moveElementToFront(double[] pDoubleArray, int pIndex) {
        if (pIndex > 0) {
            double temp = pDoubleArray[pIndex];
            System.arraycopy(pDoubleArray, 0, pDoubleArray, 1, pIndex);
            pDoubleArray[0] = temp;
        }
    }

    /**
     * rePactors an array with the element at the specified index moved to the
     * last position. The rest of the array is rePacked with the contents.
     * 
     * @param pDoubleArray
     *            a list of doubles
     * @param pIndex
     *            the index to move
     */
    public static void moveElementToBack(double[] pDoubleArray, int pIndex) {
        double temp = pDoubleArray[pIndex];
        System.arraycopy(pDoubleArray, pIndex + 1, pDoubleArray, pIndex, pDoubleArray.length - pIndex - 1);
        pDoubleArray[pDoubleArray.length - 1] = temp;
    }

    /**
     * rePactors an array with the element at the specified index moved to the 0
     * position. The rest of the array is rePacked with the previous contents.
     * 
     * @param pBooleanArray
     *            a list of booleans
     * @param pIndex
     *            the index to move
     */
    public static void moveElementToFront(boolean[] pBooleanArray, int pIndex) {
        if (pIndex > 0) {
            boolean temp = pBooleanArray[pIndex];
            System.arraycopy(pBooleanArray, 0, pBooleanArray, 1, pIndex);
            pBooleanArray[0] = temp;
        }
    }

    /**
     * rePactors an array with the element at the specified index moved to the
     * last position. The rest of the array is rePacked with the contents.
     * 
     * @param pBooleanArray
     *            a list of booleans
     * @param pIndex
     *            the index to move
     */
    public static void moveElementToBack(boolean[] pBooleanArray, int pIndex) {
        boolean temp = pBooleanArray[pIndex];
        System.arraycopy(pBooleanArray, pIndex + 1, pBooleanArray, pIndex, pBooleanArray.length - pIndex - 1);
        pBooleanArray[pBooleanArray.length - 1] = temp;
    }

    /**
     * Returns a new array holding the entries of <code>pSourceArray1</code> followed by those of
     * <code>pSourceArray2</code>. A null source array is treated as empty.
     * 
     * @param pCarrierClass
     *            The Class of the array to be returned
     * @return A new array of type pCarrierClass. Entries in targetArray point
     *                to the same entries in the source arrays.
     */
    public static Object[] append(Object[] pSourceArray1, Object[] pSourceArray2, Class pCarrierClass) {
        // A null array counts as empty, so two nulls give an empty array of pCarrierClass.
        int size1 = pSourceArray1 == null ? 0 : pSourceArray1.length;
        int size2 = pSourceArray2 == null ? 0 : pSourceArray2.length;
        Object[] targetArray = (Object[]) Array.newInstance(pCarrierClass, size1+size2);
        if(size1 > 0)
        	System.arraycopy(pSourceArray1, 0, targetArray, 0, size1);
        if(size2 > 0) {
        	System.arraycopy(pSourceArray2, 0, targetArray, size1, size2);
        }
        return targetArray;
    }

    /**
     * Returns a subarray of <code>pSrc</code> starting at <code>pStart</code>
     * and ending at <code>pEnd</code>. <code>pCarrierClass</code> is the Class of the
     * resulting array.
     * 
     * @param pSrc source array
     * @param pStart inclusive
     * @param pEnd inclusive
     * @param pCarrierClass Class of the carrier array
     * @return a new array from <code>pSrc</code>
     */
    public static Object[] subArray(Object[] pSrc, int pStart, int pEnd, Class pCarrierClass) {
        // Both ends are inclusive. For pStart 2 and pEnd 4 there are 3 entries. pEnd one below
        // pStart gives an empty array.
        int size = pEnd - pStart + 1;
        Object[] dest = (Object[]) Array.newInstance(pCarrierClass, size);
        System.arraycopy(pSrc, pStart, dest, 0, size);
        return dest;
    }

    public static void dumpArray(Object pArray, PrintStream pOut) {
        // pArray must be an array. Array.getLength throws IllegalArgumentException for anything
        // else.
        pOut.println("array component type: " + pArray.getClass().getComponentType());
        int length = Array.getLength(pArray);
        pOut.println("array length: " + length);
        for (int i = 0; i < length; i++) {
            pOut.println(i + "; " + Array.get(pArray, i));
        }
    }
    
    /**
     * Returns a new array twice the size of <code>pOrigArray</code>
     * and the contents of <code>pOrigArray</code> will be copied to
     * the new array. If <code>pOrigArray</code> is null
     * null is returned.
     * 
     * @param pOrigArray
     * @return <code>pOrigArray</code> with double the length provided
     * that <code>pOrigArray</code> was non-null
     */
    public static int[] doubleIntArrayLength(int[] pOrigArray) {
        if (pOrigArray == null)
            return null;
        
        // An empty input stays empty, because 0 * 2 = 0. The new slots hold the type's default
        // value.
        int[] newArray = new int[pOrigArray.length * 2];
        System.arraycopy(pOrigArray, 0, newArray, 0, pOrigArray.length);
        return newArray;
    }
    
    /**
     * Returns a new array twice the size of <code>pOrigArray</code>
     * and the contents of <code>pOrigArray</code> will be copied to
     * the new array. If <code>pOrigArray</code> is null
     * null is returned.
     * 
     * @param pOrigArray
     * @return <code>pOrigArray</code> with double the length provided
     * that <code>pOrigArray</code> was non-null
     */
    public static boolean[] doubleBooleanArrayLength(boolean[] pOrigArray) {
        if (pOrigArray == null)
            return null;
        
        boolean[] newArray = new boolean[pOrigArray.length * 2];
        System.arraycopy(pOrigArray, 0, newArray, 0, pOrigArray.length);
        return newArray;
    }
    
    /**
     * Returns a new array twice the size of <code>pOrigArray</code>
     * and the contents of <code>pOrigArray</code> will be copied to
     * the new array. If <code>pOrigArray</code> is null
     * null is returned.
     * 
     * @param pOrigArray
     * @return <code>pOrigArray</code> with double the length provided
     * that <code>pOrigArray</code> was non-null
     */
    public static String[] doubleStringArrayLength(String[] pOrigArray) {
        if (pOrigArray == null)
            return null;
        
        String[] newArray = new String[pOrigArray.length * 2];
        System.arraycopy(pOrigArray, 0, newArray, 0, pOrigArray.length);
        return newArray;
    }
    
    /**
     * Returns a new array twice the size of <code>pOrigArray</code>
     * and the contents of <code>pOrigArray</code> will be copied to
     * the new array. If <code>pOrigArray</code> is null
     * null is returned.
     * 
     * @param pOrigArray
     * @return <code>pOrigArray</code> with double the length provided
     * that <code>pOrigArray</code> was non-null
     */
    public static Integer[] doubleIntegerArrayLength(Integer[] pOrigArray) {
        if (pOrigArray == null)
            return null;
        
        Integer[] newArray = new Integer[pOrigArray.length * 2];
        System.arraycopy(pOrigArray, 0, newArray, 0, pOrigArray.length);
        return newArray;
    }
}
