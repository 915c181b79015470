package com.dorratra.introscope.agent.upgrade.merge.profile;

import com.dorratra.introscope.agent.upgrade.merge.IMetadataEntry;

/**
 * Two keys are equal when their key strings match; the group is derived and takes no part in
 * equality or hashing.
 */
public class Key implements IMetadataEntry {
  private String fKey;
  private String fGroup;

  public Key( String key ) {
    this.fKey = key;
    this.fGroup = parseGroup( key );
  }

  /**
   * Parses the group information from the key
   * 
   * @param key
   * @return the group information
   */
  private String parseGroup(String key) {

	String group = key;

	int index = key.lastIndexOf('.');

	// The group is the text before the last dot, so "a.b.c" gives group "a.b"; a key with no dot,
	// or whose only dot is at position 0 like ".x", is its own group.
	if (index > 0) {
		group = key.substring(0, index);
	}

	return group;
  }

  /**
   * Gets the key for this object
   * 
   * @return the key
   */
  public String getKey() {
    return this.fKey;
  }

  /**
   * Gets the group this key belongs to
   * 
   * @return the group of this key
   */
  public String getGroup() {
    return this.fGroup;
  }

  /**
   * @see Object#hashCode()
   */
  @Override
  public int hashCode() {
    int result = 17;
    int hash = fKey == null ? 0 : this.fKey.hashCode();
    result = 31 * result + hash;
    return result;
  }

  /**
   * @see Object#equals(Object)
   */
  @Override
  public boolean equals( Object obj ) {
    boolean retValue = false;
    if (this == obj) {
      retValue = true;
    } else if (obj instanceof Key) {
      Key otherObj = (Key) obj;
      // A key built from a null string equals only itself, since the null check makes every other
      // comparison false.
      if (fKey != null && fKey.equals(otherObj.fKey)) {
        retValue = true;
      }
    }
    return retValue;
  }

  /**
   * Gets this object in readable form
   * 
   * @return the object in readable form
   */
  @Override
  public String toString() {
    StringBuilder strBldr = new StringBuilder("Class: Key");
    strBldr.append( "\n\tKey:   " + fKey ).
      append( "\n\tGroup: " + fGroup );

    return strBldr.toString();
  }
}
