/*
 * Acts as a child editor that selects one given transaction element for removal and then notifies
 * the whole removed subtree. removeElement matches a candidate by identity, unwrapping a
 * SetElement to its inner element first. onPostRemove then walks the removed element with a stack,
 * calling notifyRemoved on each element and offering the children of editable elements to the
 * stack's reader.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.trace.cas.IChildEditor;
import com.dorratra.introscope.agent.trace.cas.IChildRead;
import com.dorratra.introscope.agent.trace.cas.IEditableTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.SetElement;
import com.dorratra.introscope.agent.trace.cas.impl.AChildReadEditorStack;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

class RemoveSubtreeEditor implements IChildEditor {
    private final IModuleFeedbackChannel feedback;
    private final ITransactionElement fChild;
    private final boolean isTraceEnabled;
    RemoveSubtreeEditor(IModuleFeedbackChannel fb, ITransactionElement child) {
        feedback = fb;
        fChild = child;
        // The trace-enabled flag for the harvesting module is read once here and never refreshed.
        isTraceEnabled = fb.isTraceEnabled(WilyTransactionStructure.kWilyHarvestingModule);
    }
    public boolean removeElement( ITransactionElement e) {
        ITransactionElement element = e;
        if(element instanceof SetElement) {
            element = ((SetElement)element).getElement();
        }
        // This compares references, not equals, so only the exact instance given to the
        // constructor is removed; a SetElement counts when it wraps that instance.
        if(element==fChild) {
            return true;
        } else {
            return false;
        }
    }
    public void onPostRemove( ITransactionElement removed) {
        //walk the removed subtree, notifying each element of its removal
        //and offering the children of each IEditableTransactionElement for read
        AChildReadEditorStack stack = new AChildReadEditorStack();
        stack.push(removed);
        // The reader comes from the same stack, and each editable element offers its children to
        // it inside the loop.
        IChildRead read = stack.getEditor();
        IEditableTransactionElement ee;
        while(!stack.isEmpty()) {
            ITransactionElement e = (ITransactionElement)stack.pop();
            // Null entries popped from the stack are skipped without notification.
            if(e!=null) {
                e.notifyRemoved();
                if(e instanceof IEditableTransactionElement) {
                    ee = (IEditableTransactionElement)e;
                    ee.offerChildrenForRead(read);
                }
            }
        }
    }
}
