package com.dorratra.introscope.agent.trace.cas.impl;

import com.dorratra.introscope.agent.trace.cas.IChildRead;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;

import java.util.Stack;

/**
 * Default implementation of a stack which stores the parent going down in the trace tree.
 */
public class AChildReadEditorStack extends Stack
{
	/**
	 * Stack is Serializable, so a fixed serial version is declared.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * The Editor for this Stack.
	 */
	private IChildRead editor = new IChildRead() {
		public void readElement(ITransactionElement e)
		{
			// Each element read is pushed, so the last child read ends up on top.
			AChildReadEditorStack.this.push(e);
		}
	};

	/**
	 * @return Returns the editor.
	 */
	public IChildRead getEditor() { return editor; }

	/**
	 * @param editor
	 *            The editor to set.
	 */
	public void setEditor(IChildRead editor) { this.editor = editor; }


	
}
