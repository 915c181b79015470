/*
 * Describes one data source on one agent and keeps a single canonical object for each name, type
 * and agent triple. get builds a candidate, and checkForDup returns an existing match, first from
 * FindDBObjects by key and then from a static map. It registers and interns the candidate only
 * when neither lookup finds one, and deserialized copies pass through the same check via
 * readResolve. equals, hashCode and Key ordering use only name, type and agent.
 */
package com.dorratra.rave.spec;

import com.dorratra.util.HashCodeUtils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Purely data object. No state held beyond fields.
 *
 */
public class DataSourceInstance implements IDataSourceInstance, Externalizable {
  private static final long serialVersionUID = 2L;

  // A data source instance is uniquely identified by name, type and agent name
  private String dsName;
  private String dsDisplayName;
  private String dsType;
  private String agentName;
  private boolean deletionSupport;

  /**
   * Marks the serialized form that carries a version and a display name.
   */
  private static final String VERSION_STRING = "\nCD_VERSION&*\n";


  /**
   * Maps each registered instance to itself so that an equal candidate can retrieve the canonical
   * object; access is guarded by synchronizing on the map.
   */
  private static final Map dataSources = new HashMap();

  public DataSourceInstance () {
  }

  private DataSourceInstance (String name, String displayName, String type, String agentName, boolean deletionSupport) {
    this.dsName = name;
    this.dsDisplayName = displayName;
    this.dsType = type;
    this.agentName = agentName;
    this.deletionSupport = deletionSupport;
  }

  public void writeExternal (ObjectOutput o) throws IOException {
    // The marker and version come first so readExternal can tell this form from an older one that
    // began directly with the name. writeUTF needs dsName, dsType and agentName to be non-null,
    // and a null display name is written as the name.
    o.writeUTF(VERSION_STRING);
    o.writeLong(serialVersionUID);
    o.writeUTF(dsName);
    o.writeUTF(dsDisplayName != null ? dsDisplayName : dsName);
    o.writeUTF(dsType);
    o.writeUTF(agentName);
    o.writeBoolean(deletionSupport);
  }

  public void readExternal (ObjectInput i) throws IOException, ClassNotFoundException {
    String tmpString = i.readUTF();
    if(tmpString.equals(VERSION_STRING)) {
      long version = i.readLong();
      // Any version other than this class's serialVersionUID after the marker is rejected with
      // ClassNotFoundException.
      if(version != serialVersionUID) {
        throw new ClassNotFoundException("Unknown serialVersionUID for DataSourceInstance: " + version);
      }
      dsName = i.readUTF().intern();
      dsDisplayName = i.readUTF().intern();
    }
    else {
      // Older form: the first string was the name itself, and the display name defaults to it.
      dsName = tmpString.intern();
      dsDisplayName = dsName;
    }
    dsType = i.readUTF().intern();
    agentName = i.readUTF().intern();
    deletionSupport = i.readBoolean();
  }

  /**
   * Called only on a candidate being registered, so the canonical instance holds interned strings
   * and a non-null display name.
   */
  private void intern() {
    dsName = dsName.intern();
    if(dsDisplayName == null) {
      dsDisplayName = dsName;
    }
    else {
      dsDisplayName = dsDisplayName.intern();
    }
    dsType = dsType.intern();
    agentName = agentName.intern();
  }

  /**
   * Example, when FindDBObjects has no match: get("db", "Orders", "jdbc", "agentA", true) followed
   * by get("db", "Sales", "jdbc", "agentA", false) returns the first object both times. That
   * object still has display name Orders and deletion support true.
   */
  private DataSourceInstance checkForDup() {
    DataSourceInstance oldInstance =
      (DataSourceInstance) FindDBObjects.getDBObject((Comparable) getKey(), IDataSourceInstance.class, this);
    if (oldInstance != null) {
      return oldInstance;
    }

    // The lookup and the put share one lock, so two threads registering equal candidates end up
    // with one canonical object.
    synchronized (dataSources) {
      oldInstance = (DataSourceInstance) dataSources.get(this);
      if (oldInstance == null) {
        // Intern strings
        this.intern();
        dataSources.put(this, this);
        oldInstance = this;
      }
    }

    return oldInstance;
  }

  public static final DataSourceInstance get(String name, String displayName, String type, String agentName, boolean deletionSupport) {
    return (new DataSourceInstance(name, displayName, type, agentName, deletionSupport).checkForDup());
  }

  public String getName() {
    return dsName;
  }

  public String getDisplayName() {
    return (dsDisplayName == null) ? dsName : dsDisplayName;
  }

  public String getType() {
    return dsType;
  }

  public String getAgentName() {
    return agentName;
  }

  public boolean deletionSupport() {
    return deletionSupport;
  }

  /**
   * Display name and deletion support are ignored, consistent with hashCode and Key.
   */
  public boolean equals (Object o) {

    if (this == o) {
      return true;
    }

    if (o instanceof DataSourceInstance) {
      DataSourceInstance otherDataSourceInstance = (DataSourceInstance) o;
      if (dsName.equals(otherDataSourceInstance.dsName) &&
        dsType.equals(otherDataSourceInstance.dsType) &&
        agentName.equals(otherDataSourceInstance.agentName)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Built lazily on first use, and getKey is synchronized so each instance creates only one Key.
   */
  private transient Key fKey;

  public synchronized Serializable getKey () {
    if (fKey == null) {
      fKey = new Key(dsName, dsType, agentName);
    }
    return fKey;
  }

  public int hashCode () {
    int code = HashCodeUtils.accumulateHashCode(agentName.hashCode(), dsName);
    code = HashCodeUtils.accumulateHashCode(code, dsType);
    return code;
  }

  public String toString () {
    return dsName + "/" + dsType + "@" + agentName;
  }

  /**
   * Replaces each deserialized copy with the canonical instance, registering the copy itself if
   * none exists yet.
   */
  private Object readResolve () {
    return checkForDup();
  }

  private static final class Key implements Serializable, Comparable {
    private static final long serialVersionUID = 1L;

    private String fName;
    private String fType;
    private String fAgentName;

    private Key (String name, String type, String agentName) {
      fName = name;
      fType = type;
      fAgentName = agentName;
    }

    public boolean equals (Object o) {

      if (this == o) {
        return true;
      }

      if (o instanceof Key) {
        Key otherKey = (Key) o;
        if (fName.equals(otherKey.fName) &&
          fType.equals(otherKey.fType) &&
          fAgentName.equals(otherKey.fAgentName)) {
          return true;
        }
      }

      return false;
    }

    public String toString () {
      return "Key for: " + fName + "/" + fType + "@" + fAgentName;
    }

    public int hashCode () {
      int code = HashCodeUtils.accumulateHashCode(fAgentName.hashCode(), fName);
      code = HashCodeUtils.accumulateHashCode(code, fType);
      return code;
    }

    /**
     * Orders by name, then type, then agent. For example, ("a", "jdbc", "x") sorts before ("a",
     * "jdbc", "y") and after ("a", "file", "z").
     */
    public int compareTo (Object o) {
      Key otherDS = (Key) o;
      int value = fName.compareTo(otherDS.fName);
      if (value == 0) {
        value = fType.compareTo(otherDS.fType);
        if (value == 0) {
          value = fAgentName.compareTo(otherDS.fAgentName);
        }
      }
      return value;
    }
  }
}
