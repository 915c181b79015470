package com.dorratra.util.concurrent;

/**
 * This implements a masked hash of locks, which are used with the passed hash value.
 */
public class LockHash
{
	public LockHash(int bits)
	{
		// Checked only when assertions are on; 16 bits gives at most 65536 lock objects.
		assert(bits > 0 && bits <= 16);
		int hashSize = 1<<bits;
		m_hashMask = hashSize-1;
		m_locks = new Object[hashSize];
		for(int i = 0; i < hashSize; ++i)
			m_locks[i] = new Object();
	}

	/**
	 * Returns a lock with the given hash.
	 */
	public Object getLock(long hashCode)
	{
		// Only the low bits pick the lock, so hash values that share them share one lock.
		return m_locks[(int)(hashCode & m_hashMask)];
	}

	final int m_hashMask;		//Mod to indicate which lock to use.

	Object[] m_locks;
}
