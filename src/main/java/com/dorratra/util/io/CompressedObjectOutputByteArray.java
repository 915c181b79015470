package com.dorratra.util.io;

/**
 * Owner of a CompressedObjectOutputByteArrayClosure (the fast GZIP stream the closure class
 * provides); nothing in this code base writes through one, so it holds no further members.
 */
public final class CompressedObjectOutputByteArray
{
}
