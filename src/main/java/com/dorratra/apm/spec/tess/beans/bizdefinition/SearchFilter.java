/*
 * A single-field predicate used by business definition searches and update registrations: a field
 * name, a value-type code, an operator code and a match value. The match value arrives as a
 * String, and convertValue parses it into the boxed type chosen by fFieldType, so the type must be
 * set before the value; setFieldType reparses any value already held. passes casts the candidate
 * to that same boxed type and hands it to the result overload for the type, which switches on the
 * operator. Serialization writes the value in string form and parses it again on read.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import com.dorratra.util.adt.CanonicalObjectPool;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.regex.Pattern;

public class SearchFilter implements Externalizable, IBizDefinitionConstants {
  /**
   * Written first by writeExternal and overwritten by whatever version readExternal finds.
   */
  private int fVersion = 1; //serialization version of this object

  private String fFieldName;
  private int fFieldType; //refer to kFieldType* constants
  private int fMatchOperator; //refer to kOperatorType* constants
  /**
   * After convertValue this holds a Boolean, Double, Integer, Long, Short or String, or null when
   * no value was given or the type code is unknown.
   */
  private Object fFieldMatchValue; // comes in as String

  private static final Integer kIntZero = new Integer(0); // shared instance for zero values

  // known field names, used to canonicalize incoming names
  private static final String[] sFieldNames = new String[] {
    IBizDefinitionConstants.kFieldNameId,
    IBizDefinitionConstants.kFieldNameDescription,
    IBizDefinitionConstants.kFieldNameBusinessProcessName,
    IBizDefinitionConstants.kFieldNameBusinessTransactionName,
    IBizDefinitionConstants.kFieldNameTransactionComponentName,
    IBizDefinitionConstants.kFieldNameBusinessTransactionCreationDate,
    IBizDefinitionConstants.kFieldNameBusinessTransactionLastModifiedDate,
    IBizDefinitionConstants.kFieldNameBusinessTransactionEnabled,
    IBizDefinitionConstants.kFieldNameIncarnationId,
    // Idparam
    IBizDefinitionConstants.kFieldNameAgent,
  };

  /**
   * Externalizable needs a public no-argument constructor: deserialization creates the object with
   * it and then calls readExternal, so every field stays at its default until then.
   */
  public SearchFilter() {
  }

  public SearchFilter(String fieldName, int fieldType, int matchOperator, String fieldMatchValue) {
    // canonicalizeFieldName calls name.equals, so a null field name throws NullPointerException.
    fFieldName = canonicalizeFieldName(fieldName);
    fFieldType = fieldType;
    fMatchOperator = matchOperator;
    // Runs after fFieldType is set because convertValue picks its parser from it; "12" with
    // kFieldTypeInt becomes Integer 12, while "abc" throws NumberFormatException.
    fFieldMatchValue = convertValue(fieldMatchValue);
  }

  // creates a filter without a match value
  public SearchFilter(String fieldName, int fieldType, int matchOperator) {
    // Leaves the match value null, which writeExternal sends as an empty string.
    fFieldName = canonicalizeFieldName(fieldName);
    fFieldType = fieldType;
    fMatchOperator = matchOperator;
  }

  public String getFieldName() {
    return fFieldName;
  }

  public void setFieldName(String fieldName) {
    fFieldName = canonicalizeFieldName(fieldName);
  }

  public int getFieldType() {
    return fFieldType;
  }

  public void setFieldType(int fieldType) {
    // Returning early keeps the value from being reparsed when the type is unchanged.
    if (fFieldType == fieldType)
      return;
    fFieldType = fieldType;
    // The old value's string form is parsed as the new type: Integer 5 switched to kFieldTypeLong
    // becomes Long 5, but Double 1.5 switched to kFieldTypeInt throws NumberFormatException on
    // "1.5".
    if (fFieldMatchValue != null)
      fFieldMatchValue = convertValue(fFieldMatchValue.toString());
  }

  public int getMatchOperator() {
    return fMatchOperator;
  }

  public void setMatchOperator(int matchOperator) {
    fMatchOperator = matchOperator;
  }

  public String getFieldMatchValue() {
    // Returns the parsed value's string form, which can differ from what was set: "007" with
    // kFieldTypeInt comes back as "7", and "yes" with kFieldTypeBoolean as "false".
    return fFieldMatchValue == null ? null : fFieldMatchValue.toString();
  }

  public void setFieldMatchValue(String fieldMatchValue) {
    fFieldMatchValue = convertValue(fieldMatchValue);
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Reads must follow the exact order writeExternal writes: version, name, type, operator,
    // value.
    fVersion = in.readInt();
    fFieldName = canonicalizeFieldName(in.readUTF());
    fFieldType = in.readInt();
    fMatchOperator = in.readInt();
    String value = in.readUTF();
    // An empty string stands for null, since writeExternal writes null that way; for
    // kFieldTypeString the empty string is kept as a real value, so a null string value returns as
    // "" after a round trip.
    fFieldMatchValue = value.length() == 0 && fFieldType != kFieldTypeString ? null : convertValue(value);
  }

  /**
   * Write order must stay in step with readExternal.
   */
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeInt(fVersion);
    out.writeUTF(fFieldName);
    out.writeInt(fFieldType);
    out.writeInt(fMatchOperator);
    out.writeUTF(fFieldMatchValue == null ? "" : fFieldMatchValue.toString());
  }

  /**
   * Casts the candidate to the class chosen by fFieldType, so a value of another class throws
   * ClassCastException, for example an Integer given to a kFieldTypeLong filter; an unknown type
   * code returns false.
   */
  public boolean passes(Object fieldValue) {
    boolean bPasses = false;

    if (fFieldType == kFieldTypeBoolean)
      bPasses = result((Boolean)fFieldMatchValue, (Boolean)fieldValue);
    else
    if (fFieldType == kFieldTypeDouble)
      bPasses = result((Double)fFieldMatchValue, (Double)fieldValue);
    else
    if (fFieldType == kFieldTypeInt)
      bPasses = result((Integer)fFieldMatchValue, (Integer)fieldValue);
    else
    if (fFieldType == kFieldTypeLong)
      bPasses = result((Long)fFieldMatchValue, (Long)fieldValue);
    else
    if (fFieldType == kFieldTypeShort)
      bPasses = result((Short)fFieldMatchValue, (Short)fieldValue);
    else
    if (fFieldType == kFieldTypeString)
      bPasses = result((String)fFieldMatchValue, (String)fieldValue);
    else
    if (fFieldType == kFieldTypeTimestampMillis)
      bPasses = result((Long)fFieldMatchValue, (Long)fieldValue);
    else
      bPasses = false;
    return bPasses;
  }

  private Object convertValue(String value) {
    // Boolean.valueOf gives true only for "true" in any case, so "yes" becomes Boolean.FALSE; for
    // kFieldTypeString, String.valueOf turns a null argument into the four-letter string "null".
    if (fFieldType == kFieldTypeBoolean)
      return Boolean.valueOf(value).booleanValue() ? Boolean.TRUE : Boolean.FALSE; // canonicalize
    else if (fFieldType == kFieldTypeDouble)
      return Double.valueOf(value);
    else if (fFieldType == kFieldTypeInt) {
      Integer val = Integer.valueOf(value);
      // Any parsed zero, whether "0", "-0" or "000", is replaced by the shared kIntZero instance.
      return val.intValue() != 0 ? val : kIntZero;
    }
    else if (fFieldType == kFieldTypeLong)
      return Long.valueOf(value);
    else if (fFieldType == kFieldTypeShort)
      return Short.valueOf(value);
    else if (fFieldType == kFieldTypeString)
      return CanonicalObjectPool.getCanonicalString(String.valueOf(value));
    else if (fFieldType == kFieldTypeTimestampMillis)
      return Long.valueOf(value);
    else
      return null;
  }

  //flyweight for known fieldnames
  private String canonicalizeFieldName(String name) {
    // Linear scan of the ten known names; returning the constant itself lets many filters share
    // one String instance per name, and since the names are distinct the backward order does not
    // change the result.
    for (int i = sFieldNames.length - 1; i >= 0; --i) {
      String knownName = sFieldNames[i];
      if (name.equals(knownName))
        return knownName;
    }
    return name; // could not canonicalize
  }

  /**
   * Ordering is lexicographic by char values, so "10" is less than "9"; Like matches SQL-style
   * patterns.
   */
  private boolean result(String matchValue, String fieldValue) {
    boolean bResult = false;

    // fieldValue is the receiver of every comparison, so GreaterThan passes when the field sorts
    // after the match value: field "b" with match "a" passes.
    if (fMatchOperator == kOperatorTypeEquals)
      bResult = fieldValue.equals(matchValue);
    else
    if (fMatchOperator == kOperatorTypeNotEquals)
      bResult = !fieldValue.equals(matchValue);
    else
    if (fMatchOperator == kOperatorTypeGreaterThan)
      bResult = fieldValue.compareTo(matchValue) > 0;
    else
    if (fMatchOperator == kOperatorTypeGreaterThanEquals)
      bResult = fieldValue.compareTo(matchValue) >= 0;
    else
    if (fMatchOperator == kOperatorTypeLessThan)
      bResult = fieldValue.compareTo(matchValue) < 0;
    else
    if (fMatchOperator == kOperatorTypeLessThanEquals)
      bResult = fieldValue.compareTo(matchValue) <= 0;
    else
    if (fMatchOperator == kOperatorTypeLike)
      bResult = like(fieldValue, matchValue);
    else
      bResult = false;
    return bResult;
  }

  /**
   * As SQL's LIKE: % matches any run of characters, _ any one character, every other character
   * itself.
   */
  private static boolean like(String fieldValue, String pattern) {
    // Each non-wildcard character is quoted on its own, so regex metacharacters match only
    // themselves; "a_c%" becomes \Qa\E.\Qc\E.* and matches "abcde" but not "xabc".
    StringBuffer regex = new StringBuffer();
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      if (c == '%')
        regex.append(".*");
      else if (c == '_')
        regex.append('.');
      else
        regex.append(Pattern.quote(String.valueOf(c)));
    }
    // DOTALL lets the wildcards also match line terminators, and matches() requires the whole
    // field value to fit, as LIKE does; there is no escape for a literal % or _, and the pattern
    // is compiled again on every call.
    return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(fieldValue).matches();
  }

  private boolean result(Double matchValue, Double fieldValue) {
    boolean bResult = false;

    // Primitive comparison means NaN never equals itself and fails every ordering operator, while
    // -0.0 equals 0.0.
    if (fMatchOperator == kOperatorTypeEquals)
      bResult = fieldValue.doubleValue() == matchValue.doubleValue();
    else
    if (fMatchOperator == kOperatorTypeNotEquals)
      bResult = fieldValue.doubleValue() != matchValue.doubleValue();
    else
    if (fMatchOperator == kOperatorTypeGreaterThan)
      bResult = fieldValue > matchValue;
    else
    if (fMatchOperator == kOperatorTypeGreaterThanEquals)
      bResult = fieldValue >= matchValue;
    else
    if (fMatchOperator == kOperatorTypeLessThan)
      bResult = fieldValue < matchValue;
    else
    if (fMatchOperator == kOperatorTypeLessThanEquals)
      bResult = fieldValue <= matchValue;
    else
      bResult = false;
    return bResult;
  }

  private boolean result(Short matchValue, Short fieldValue) {
    boolean bResult = false;

    if (fMatchOperator == kOperatorTypeEquals)
      bResult = fieldValue.shortValue() == matchValue.shortValue();
    else
    if (fMatchOperator == kOperatorTypeNotEquals)
      bResult = fieldValue.shortValue() != matchValue.shortValue();
    else
    if (fMatchOperator == kOperatorTypeGreaterThan)
      bResult = fieldValue.shortValue() > matchValue.shortValue();
    else
    if (fMatchOperator == kOperatorTypeGreaterThanEquals)
      bResult = fieldValue.shortValue() >= matchValue.shortValue();
    else
    if (fMatchOperator == kOperatorTypeLessThan)
      bResult = fieldValue.shortValue() < matchValue.shortValue();
    else
    if (fMatchOperator == kOperatorTypeLessThanEquals)
      bResult = fieldValue.shortValue() <= matchValue.shortValue();
    else
      bResult = false;
    return bResult;
  }

  private boolean result(Long matchValue, Long fieldValue) {
    boolean bResult = false;

    // Values are unboxed before Equals and NotEquals, so two separate Long objects holding 1000
    // still count as equal rather than being compared by reference.
    if (fMatchOperator == kOperatorTypeEquals)
      bResult = fieldValue.longValue() == matchValue.longValue();
    else
    if (fMatchOperator == kOperatorTypeNotEquals)
      bResult = fieldValue.longValue() != matchValue.longValue();
    else
    if (fMatchOperator == kOperatorTypeGreaterThan)
      bResult = fieldValue > matchValue;
    else
    if (fMatchOperator == kOperatorTypeGreaterThanEquals)
      bResult = fieldValue >= matchValue;
    else
    if (fMatchOperator == kOperatorTypeLessThan)
      bResult = fieldValue < matchValue;
    else
    if (fMatchOperator == kOperatorTypeLessThanEquals)
      bResult = fieldValue <= matchValue;
    else
      bResult = false;
    return bResult;
  }

  private boolean result(Integer matchValue, Integer fieldValue) {
    boolean bResult = false;

    if (fMatchOperator == kOperatorTypeEquals)
      bResult = fieldValue.intValue() == matchValue.intValue();
    else
    if (fMatchOperator == kOperatorTypeNotEquals)
      bResult = fieldValue.intValue() != matchValue.intValue();
    else
    if (fMatchOperator == kOperatorTypeGreaterThan)
      bResult = fieldValue.intValue() > matchValue.intValue();
    else
    if (fMatchOperator == kOperatorTypeGreaterThanEquals)
      bResult = fieldValue.intValue() >= matchValue.intValue();
    else
    if (fMatchOperator == kOperatorTypeLessThan)
      bResult = fieldValue.intValue() < matchValue.intValue();
    else
    if (fMatchOperator == kOperatorTypeLessThanEquals)
      bResult = fieldValue.intValue() <= matchValue.intValue();
    else
      bResult = false;
    return bResult;
  }

  private boolean result(Boolean matchValue, Boolean fieldValue) {
    boolean bResult = false;

    // Only Equals and NotEquals apply to booleans; ordering and Like operators fall through to
    // false.
    if (fMatchOperator == kOperatorTypeEquals)
      bResult = fieldValue.equals(matchValue);
    else
    if (fMatchOperator == kOperatorTypeNotEquals)
      bResult = !fieldValue.equals(matchValue);
    else
      bResult = false;
    return bResult;
  }
}
