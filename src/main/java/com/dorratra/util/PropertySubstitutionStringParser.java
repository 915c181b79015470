package com.dorratra.util;

import com.dorratra.util.properties.IndexedProperties;

/**
 * The whole input is parsed in the constructor. Each ${name} is replaced by its value, and a
 * backslash makes the next character literal. For example, a\${x}b gives a${x}b.
 */
public class PropertySubstitutionStringParser {

  // Java property specification
  private static final char ESCAPE = '\\';
  private static final char JAVA_PROPERTY = '$';
  private static final char OPEN_BRACE = '{';
  private static final char CLOSE_BRACE = '}';

  // scanner state
  private StringBuffer buffer;
  private int currentIndex;
  private String inputString;
  private boolean isEscape;
  private boolean acceptEscape = false;

  private IndexedProperties agentProps;

  public PropertySubstitutionStringParser(String inputString)
      throws IllegalArgumentException, PropertyNotFoundException {
    this.buffer = new StringBuffer();
    this.inputString = inputString;
    this.currentIndex = 0;
    this.isEscape = false;

    // process the input string
    while (this.currentIndex < this.inputString.length()) {
      this.parseNextChar();
    }
  }

  public PropertySubstitutionStringParser(String inputString,
      IndexedProperties props) throws IllegalArgumentException,
      PropertyNotFoundException {
    this.buffer = new StringBuffer();
    this.inputString = inputString;
    this.currentIndex = 0;
    this.isEscape = false;
    this.agentProps = props;

    // process the input string
    while (this.currentIndex < this.inputString.length()) {
      this.parseNextChar();
    }
  }

  /**
   * if acceptEscape is true, the escape characters will not be removed.
   */
  public PropertySubstitutionStringParser(String inputString,
      IndexedProperties props, boolean acceptEscape)
      throws IllegalArgumentException, PropertyNotFoundException {
    this.buffer = new StringBuffer();
    this.inputString = inputString;
    this.currentIndex = 0;
    this.isEscape = false;
    this.agentProps = props;
    this.acceptEscape = acceptEscape;
    // process the input string
    while (this.currentIndex < this.inputString.length()) {
      this.parseNextChar();
    }
  }

  private void parseNextChar() throws IllegalArgumentException,
      PropertyNotFoundException {

    char nextChar = this.currentChar();

    // A '$' character indicates the start of a property
    // definition.
    if (nextChar == JAVA_PROPERTY && !this.isEscape) {
      this.processProperty();
      // processProperty has already moved currentIndex past the closing brace, so no increment
      // here.
      return;
    }
    // The escape character preceeds literal characters
    // that do not constitue a property definition.
    else if (nextChar == ESCAPE && !this.isEscape) {
      // When escapes are kept, isEscape is never set, so a backslash before ${name} is copied and
      // the property is still substituted.
      if (acceptEscape) {
        this.buffer.append(nextChar);
      } else {
        // Only the next character is affected. A backslash at the very end is dropped.
        this.isEscape = true;
      }
    } else {
      this.isEscape = false;
      this.buffer.append(nextChar);
    }

    this.currentIndex++;
  }

  private void processProperty() throws IllegalArgumentException,
      PropertyNotFoundException {

    StringBuffer propertyName = new StringBuffer();

    // Skips the '$'. The next character must be '{'.
    this.currentIndex++;

    // '{' indicates the start of a property name
    char openBrace = this.currentChar();
    if (openBrace != OPEN_BRACE) {
      throw new IllegalArgumentException("Expected '{' after '" + JAVA_PROPERTY + "' in " + this.inputString);
    }

    // The property name begins at the next index.
    while (true) {

      this.currentIndex++;

      // Running out of input before '}' means the property is unterminated.
      if (this.currentIndex >= this.inputString.length()) {
        throw new IllegalArgumentException("Expected '" + CLOSE_BRACE + "' in " + this.inputString);
      }

      char nextChar = this.currentChar();

      // '}' indicates the end of a property name
      if (nextChar == CLOSE_BRACE) {

        // The value of the property will be substituted for the property
        // text, including the property leading '$', openBrace '{', property
        // name, and terminating '}'.
        this.currentIndex++;

        // System properties take precedence over agentProps.
        String propertyValue = System.getProperty(propertyName.toString());
        if (propertyValue == null && agentProps != null) {
          propertyValue = agentProps.getProperty(propertyName.toString());
        }
        if (propertyValue == null) {
          throw new PropertyNotFoundException(propertyName);
        }

        // The value is appended as is and not rescanned, so ${...} inside a value stays literal.
        this.buffer.append(propertyValue);
        return;
      }
      // nested properties are disallowed in this implementation
      else if (nextChar == OPEN_BRACE) {
        throw new IllegalArgumentException("Nested '" + OPEN_BRACE + "' unsupported in " + this.inputString);
      }

      // property name character; copy the characters literally
      propertyName.append(nextChar);
    }
  }

  private char currentChar() {
    return this.inputString.charAt(this.currentIndex);
  }

  public String toString() {
    return this.buffer.toString();
  }

  public String getPropertySubstitutedString() {
    return this.buffer.toString();
  }

  public static void main(String[] args) throws IllegalArgumentException,
      PropertyNotFoundException {

    for (int i = 0; i < args.length; i++) {
      PropertySubstitutionStringParser sp = new PropertySubstitutionStringParser(
          args[i]);
      System.out.println(args[i] + " ==> " + sp.toString());
    }

  }
}
