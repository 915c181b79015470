/*
 * Lets callers visit a node's children to remove some of them or only to read them.
 */
package com.dorratra.introscope.agent.trace.cas;

/**
 * Used to clean up.
 */
public interface IEditableTransactionElement
{

	void offerChildrenForEdit(IChildEditor editor);

	void offerChildrenForRead(IChildRead reader);
}
