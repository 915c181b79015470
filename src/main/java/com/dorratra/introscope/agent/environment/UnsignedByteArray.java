/*
 * An unsigned byte sequence used for IP addresses and netmasks. It can be built from raw bytes,
 * parsed from dotted or colon-separated text, or made as a mask with a given number of leading one
 * bits. It supports bitwise AND, byte-by-byte equality with a matching hash, and formatting back
 * to grouped decimal or hex text.
 */
package com.dorratra.introscope.agent.environment;

import com.dorratra.util.WilyStringBuilder;

import java.lang.reflect.Array;

public class UnsignedByteArray {
  private final byte[] bytes;
  
  /**
   * The array is stored, not copied, so later writes to it show through; null becomes an empty
   * array.
   */
  public UnsignedByteArray(byte bytes[]) {
    this.bytes = bytes == null ? new byte[0] : bytes;
  }
  
  /**
   * Parses up to length / bytesPerField fields, each at most maxFieldWidth characters, in decimal
   * or hex. An empty field in the middle stands for runs of zero fields. Text with fewer fields
   * leaves the trailing bytes zero; for example "10.1" gives 10.1.0.0.
   */
  public UnsignedByteArray(String text, int length, int bytesPerField, int maxFieldWidth, String separator, boolean isDecimal) throws IllegalArgumentException, NumberFormatException {
    if (length < 0 || bytesPerField < 0 || bytesPerField > 4 || maxFieldWidth < 1 || length % bytesPerField > 0
        ||  text == null || separator == null || separator.length() < 1)
      throw new IllegalArgumentException();
    bytes = new byte[length];
    int maxFields = length / bytesPerField;
    // This is the largest value a field can hold: 255 for one byte per field and 65535 for two.
    int maxValue = (-1) >>> (8 * (4 - bytesPerField)); 
    int byteStart = 0;
    int fieldStart = 0;
    int fieldEnd = 0;
    int separatorLength = separator.length();
    boolean done = false;
    for (int nField = 0; nField < maxFields && !done; nField++) {
      fieldEnd = text.indexOf(separator, fieldStart);
      // An empty field after the first one marks a compressed zero run. For "fe80::1" there are no
      // separators after the gap, so 8 - 1 - 1 - 0 = 6 fields are skipped, and "1" lands in bytes
      // 14 and 15.
      if (nField > 0 && fieldEnd == fieldStart) {
        // we have the case where leading 0's are left out of the text representation
        int sepStart = fieldStart + separator.length();
        int strlen = text.length();
        int remainingSeparators = 0;
        int nextSepStart;
        while (sepStart < strlen) {
          nextSepStart = text.indexOf(separator, sepStart);
          if (nextSepStart < 0)
            break;
          remainingSeparators++;
          sepStart = nextSepStart + separatorLength;
        };
        int skippedFields = maxFields - nField - 1 - remainingSeparators;
        // If there is no room for at least one skipped field, the text has too many fields around
        // the gap.
        if (skippedFields < 1)
          throw new IllegalArgumentException();
        byteStart += skippedFields * bytesPerField;
        fieldEnd = fieldStart;
      }
      else {
        done = fieldEnd < 0;
        if (done)
          fieldEnd = text.length();
        String field = text.substring(fieldStart, fieldEnd);
        int fieldLength = field.length();
        if (fieldLength > maxFieldWidth)
          throw new IllegalArgumentException();
        // An empty field is read as 0, so the leading empty field of "::1" writes zero into bytes
        // 0 and 1.
        int fieldInt = fieldLength == 0 ? 0 : Integer.parseInt(field, isDecimal ? 10 : 16);
        if (fieldInt > maxValue)
          throw new IllegalArgumentException();
        for(int i = 0; i < bytesPerField; i++) {
         // Bytes are written most significant first within each field: 0xfe80 becomes fe, 80.
         bytes[byteStart + (bytesPerField - i) - 1] = (byte)(fieldInt >> (8 * i) & 0xff); 
        }
        byteStart += bytesPerField;
      }
      fieldStart = fieldEnd + separatorLength;
    }
    // Finishing the loop with separators still left means the text has more fields than fit.
    if (!done)
      throw new IllegalArgumentException();
  }
  
  /**
   * Example: length 4 with 20 leading ones gives ff ff f0 00, because the four remaining bits make
   * 0xff << 4, which truncates to 0xf0.
   */
  public UnsignedByteArray(int length, int nLeadingOnes) throws IllegalArgumentException {
    if (length < 0 || nLeadingOnes < 0 || nLeadingOnes > length * 8)
        throw new IllegalArgumentException();
    bytes = new byte[length];
    int nAllLeadingOnesBytes = nLeadingOnes / 8;
    for(int i = 0; i < nAllLeadingOnesBytes; i++) {
      bytes[i] = (byte)0xff;
    }
    int nRemainingLeadingOnes = nLeadingOnes % 8;
    if (nRemainingLeadingOnes > 0) {
      bytes[nAllLeadingOnesBytes] = (byte)(0xff << (8 - nRemainingLeadingOnes));
    }
  }
  
  public byte[] getBytes() {
    return bytes;
  }
  
  public int length() {
    return bytes.length;
  }
  
  /**
   * The result always has this array's length; positions beyond the other array's length stay
   * zero, and a null other gives all zeros.
   */
  public UnsignedByteArray and(UnsignedByteArray other) {
      byte otherBytes[] = other != null ? other.getBytes() : new byte[0];
      byte result[] = (byte[])Array.newInstance(byte.class, bytes.length);
      int shortestLength = Math.min(bytes.length, otherBytes.length);
      for(int i = 0; i < shortestLength; i++) {
        result[i] = (byte)(bytes[i] & otherBytes[i]);
      }
      return new UnsignedByteArray(result);
  }
  
  /**
   * Arrays are equal only if they have the same class, the same length and the same bytes, which
   * matches how hashCode folds every byte.
   */
  public boolean equals(Object other) {
    if (other == null || other.getClass() != this.getClass())
      return false;
    byte otherBytes[] = ((UnsignedByteArray)other).getBytes();
    if (bytes.length != otherBytes.length)
      return false;
    for(int i = 0; i < bytes.length; i++) {
      if (bytes[i] != otherBytes[i])
        return false;
    }
    return true;
  }
  
  public int hashCode() {
    int result = 0;
    for(int i = 0; i < bytes.length; i++) {
      result = (result * 31) ^ bytes[i];
    }
    return result;
  }
  
  private interface FieldFormatter {
    public String toString(int i);
  }
  
  private final static FieldFormatter decimalFormatter = new FieldFormatter() {
    public String toString(int i) {
      return Integer.toString(i);
    }
  };
  
  private final static FieldFormatter hexFormatter = new FieldFormatter() {
    public String toString(int i) {
      return Integer.toHexString(i);
    }
  };
  /**
   * Groups bytesPerField bytes into one big-endian value per field, pads it with zeros to
   * minFieldOutputWidth, and joins the fields with separator. For example, format(1, 0, ".", true,
   * false) writes 10.0.0.1.
   */
  public String format(int bytesPerField, int minFieldOutputWidth, String separator, boolean formatAsDecimal, boolean toUpper) {
    FieldFormatter fieldFormatter = formatAsDecimal ? decimalFormatter : hexFormatter;
    WilyStringBuilder sb = new WilyStringBuilder();
    String sep = "";
    for(int i = 0; i < bytes.length; i += bytesPerField) {
      int ipField = 0;
      for(int j = 0; j < bytesPerField; j++) {
        ipField <<= 8;
        int unsignedByte = bytes[i + j];
        // Bytes are signed in Java, so masking turns 0xC0 from -64 into 192 before it is added to
        // the field.
        unsignedByte &= 0xff;
        ipField += unsignedByte;
      }
      sb.append(sep);
      String fieldStr = fieldFormatter.toString(ipField);
      int paddingWidth = Math.max(0, minFieldOutputWidth - fieldStr.length());
      for(int j = 0; j < paddingWidth; j++)
        sb.append("0");
      sb.append(formatAsDecimal || !toUpper? fieldStr : fieldStr.toUpperCase());
      sep = separator;
    }
    return sb.toString();
  }
  
  public String toString() {
    // Writes each byte as two upper-case hex digits separated by spaces, for example "0A 00 00
    // 01".
    return format(1, 2, " ", false, true);
  }
}
