package com.dorratra.introscope.agent.upgrade.merge.profile;

import com.dorratra.introscope.agent.upgrade.merge.Line;

import java.util.ArrayList;
import java.util.List;

/**
 * Two values are equal when their value strings match; the comment flag and attached comments do
 * not affect equality, so merge treats "#a=1" and "a=1" as the same value.
 */
public class Value {
  private String fValue;
  private boolean fCommented;
  private List<Line> fComments;

  public Value( String value, boolean commented, List<Line> comments ) {
    // The comment lines are copied into new Line objects, so later clearing of the reader's shared
    // comment buffer leaves this value's comments unchanged.
    fComments = new ArrayList<Line>();
    this.fValue = value;
    this.fCommented = commented;

    fComments.clear();
    Line line = null;
    for (Line aLine : comments) {
      line = new Line( aLine.getContent(), aLine.getIndex() );
      fComments.add( line );
    }
  }

  /**
   * Gets value for this object
   * 
   * @return the value
   */
  public String getValue() {
    return this.fValue;
  }

  /**
   * True, if this value object is a "commented" object
   * 
   * @return true if this value object is commented
   */
  public boolean isCommented() {
    return this.fCommented;
  }

  /**
   * Gets the comments associated to this value object. This also could be the comments provided for the key to which
   * this value belongs to.
   * 
   * @return the comments for this value object
   */
  public List<Line> getComments() {
    // This returns the internal list itself, so callers can change this value's comments through
    // it.
    return this.fComments;
  }

  /**
   * @see Object#hashCode()
   */
  @Override
  public int hashCode() {
    int result = 17;
    int hash = fValue == null ? 0 : this.fValue.hashCode();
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
    } else if (obj instanceof Value) {
      Value otherObj = (Value) obj;
      // A value holding null equals only itself.
      if (fValue != null && fValue.equals(otherObj.fValue)) {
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
    StringBuilder strBldr = new StringBuilder( "Class: Value" );
    strBldr.append( "\n\tValue:     " + fValue ).
      append( "\n\tCommented: " + fCommented ).
      append( "\n\tComments:  " + getCommentString() );

    return strBldr.toString();
  }

  /**
   * Gets all the comments in the object in a readable format
   * 
   * @return the comments of the object in readable form
   */
  private String getCommentString() {
    StringBuilder strBldr = new StringBuilder();
    for (Line line : fComments) {
      strBldr.append( "\n" ).append( line );
    }
    return strBldr.toString();
  }
}
