/*
 * Holds a network interface name plus the position of one address on it, written as "name.index".
 * The parsing constructor checks the text; toString writes the same dotted form back.
 */
package com.dorratra.introscope.agent.environment;

import com.dorratra.introscope.agent.util.AgentStringUtils;

public class NetworkInterfaceSpecifier {
  private final String name;
  private final int index;
  
  public NetworkInterfaceSpecifier(String spec) throws IllegalArgumentException {
    int parsedIndex = 0;
    // parts[0] is taken as the name, and parts[1], when present, as the index. If there is no
    // second part the index stays 0.
    String[] parts = AgentStringUtils.splitOnLastIndexOf(spec, '.');
    if (parts.length > 1) {
      String indexStr = parts[1].trim();
      if (indexStr != null) {
        try {
          parsedIndex = Integer.parseInt(indexStr);
          // A negative index is rejected the same way as non-numeric text, so any index kept here
          // is zero or more.
          if (parsedIndex < 0)
            throw new IllegalArgumentException("Invalid interface index '" + indexStr + "'");
        } catch (NumberFormatException e) {
          throw new IllegalArgumentException("Invalid interface index '" + indexStr + "'");
        }
      }
    }
    String nameStr = parts[0];
    // A missing or blank name also throws IllegalArgumentException, and the message includes the
    // whole spec.
    if (nameStr == null)
        throw new IllegalArgumentException("Invalid interface index '" + spec + "'");
    nameStr = nameStr.trim();
    if (nameStr.length() == 0)
      throw new IllegalArgumentException("Invalid interface index '" + spec + "'");
    this.name = nameStr;
    this.index = parsedIndex;
  }
  
  /**
   * This constructor does no checks, so a null name or a negative index is stored as given.
   */
  public NetworkInterfaceSpecifier(String name, int index) {
    this.name = name;
    this.index = index;
  }
  
  public String getName() {
    return name;
  }
  
  public int getIndex() {
    return index;
  }
  
  public String toString() {
    return name + "." + index;
  }
}
