package com.dorratra.introscope.agent.trace.cas;

public class ACrossCorrelationElement
    extends AMixedTransactionElement
    implements IStringRepresentable, IPlaceholderElement {

  /**
   * Constructor for ACrossCorrelationElement.
   * @param key
   * @param parent
   * @param isStart
   * @param pIProvider
   */
  public ACrossCorrelationElement(
      Object key,
      ITransactionElement parent,
      boolean isStart,
      ITransactionElementProvider pIProvider) {
      // Placeholder element naming another component; its string form marks start or end, e.g.
      // "(CP-S)" followed by the key.
      super(parent,isStart);
    fComponentName = key;
    fProvider = pIProvider;
  }

  /**
   * Returns the provider that was initially used to build this Placeholder
   */
  public ITransactionElementProvider getProvider() {
      return fProvider;
  }
  
  private final ITransactionElementProvider fProvider;
  private final Object fComponentName;
  public String getStringRepresentation() {
      return "(CP"+(isStartTrace()?"-S)" : "-E)")+fComponentName;
  }

  /**
   * Returns the parent of this element's parent.
   */
  public ITransactionElement getNextOnEndTransaction() {
	  // Skips one level up, so ending a transaction here resumes at the grandparent.
	  return getParent().getParent();	  
  }

}
