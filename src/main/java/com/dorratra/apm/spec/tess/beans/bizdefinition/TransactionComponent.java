/*
 * Transaction component bean that keeps its values in the fields map inherited from ABizObject,
 * keyed by IBizDefinitionConstants field names, and adds business process, transaction and
 * component names plus two Boolean flags. Identity is the id alone: equals and hashCode use only
 * getId, while hasChanged compares the remaining attributes of two components that share an id.
 * Serialization appends a version int after the parent's data, and newInstance builds a copy
 * through the setters.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class TransactionComponent extends ABizObject implements IBizDefinitionConstants {
  /**
   * Written after ABizObject's data and read back from the same position; the value read is stored
   * but not checked.
   */
  private int tcVersion = 1;

  public String getBusinessProcessName() {
    // Getters cast the stored value, so an entry of another class under the same key throws
    // ClassCastException.
    return (String)fields.get(kFieldNameBusinessProcessName);
  }

  public void setBusinessProcessName(String businessProcessName) {
    fields.put(kFieldNameBusinessProcessName, businessProcessName);
  }

  public String getBusinessTransactionName() {
    return (String)fields.get(kFieldNameBusinessTransactionName);
  }

  public void setBusinessTransactionName(String businessTransactionName) {
    fields.put(kFieldNameBusinessTransactionName, businessTransactionName);
  }

  public String getTransactionComponentName() {
    return (String)fields.get(kFieldNameTransactionComponentName);
  }

  public void setTransactionComponentName(String transactionComponentName) {
    fields.put(kFieldNameTransactionComponentName, transactionComponentName);
  }

  public Boolean getIsIdentifying() {
    return (Boolean)fields.get(kFieldNameIsIdentifying);
  }

  public void setIsIdentifying(Boolean isIdentifying) {
    fields.put(kFieldNameIsIdentifying, isIdentifying);
  }

  /**
   * @return true if TransactionComponent can only be identified during response phase.
   */
  public Boolean getIsResponseBased() {
    return (Boolean)fields.get(kFieldNameIsResponseBased);
  }

  public void setIsResponseBased(Boolean isResponseBased) {
    fields.put(kFieldNameIsResponseBased, isResponseBased);
  }

  public boolean equals(Object o) {
    if (o == this)
      return true;
    else if (o != null && o instanceof TransactionComponent) {
      TransactionComponent other = (TransactionComponent)o;
      // Both ids must be non-null, since each is unboxed with longValue before comparing.
      return other.getId().longValue() == this.getId().longValue();
    }
    else
      return false;
  }

  public int hashCode() {
    int hash = 437;
    long id = getId();

    // Folds the 64-bit id into an int by XOR of its two halves and adds 437, so it agrees with
    // equals; id 5 gives 442.
    hash += (int)(id ^ (id >>> 32));
    return hash;
  }

  /**
   * Compare two TransactionComponents' inherent values.
   * They are expected to be equal objects based on id.
   * @param other the component to compare with
   * @return true if any inherent attribute differs
   * @throws Exception if the objects are not equal based on id.
   */
  public boolean hasChanged(TransactionComponent other) throws Exception {
    // Unequal ids throw instead of returning true, so callers must pair components by id before
    // asking what changed.
    if (!this.equals(other)) {
      throw new Exception("Unequal objects cannot be compared this.id : other.id " + this.getId() + ":" + other.getId());
    }
    else {
      // Parent attributes are compared first; this class's five attributes are checked only when
      // those match.
      if (super.hasChanged(other))
        return true;
      else {
        return
          !areObjectsEqual(other.getBusinessProcessName(), getBusinessProcessName()) ||
          !areObjectsEqual(other.getBusinessTransactionName(), getBusinessTransactionName()) ||
          !areObjectsEqual(other.getTransactionComponentName(), getTransactionComponentName()) ||
          !areObjectsEqual(other.getIsIdentifying(), getIsIdentifying()) ||
          !areObjectsEqual(other.getIsResponseBased(), getIsResponseBased());
      }
    }
  }

  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // The parent's data comes first because writeExternal writes it first; the two methods must
    // stay in step.
    super.readExternal(in);
    tcVersion = in.readInt();
  }

  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    out.writeInt(tcVersion);
  }

  public static TransactionComponent newInstance(TransactionComponent tc) {
    TransactionComponent newTC = new TransactionComponent();
    // Only the attributes set below are carried over; id parameters go through setIdParamsDeep,
    // and tcVersion keeps its default of 1 on the copy.
    newTC.setId(tc.getId());
    newTC.setBusinessProcessName(tc.getBusinessProcessName());
    newTC.setBusinessTransactionName(tc.getBusinessTransactionName());
    newTC.setDescription(tc.getDescription());
    newTC.setIdParamsDeep(tc.getIdParams());
    newTC.setTransactionComponentName(tc.getTransactionComponentName());
    newTC.setIsIdentifying(tc.getIsIdentifying());
    newTC.setIsResponseBased(tc.getIsResponseBased());
    return newTC;
  }
}
