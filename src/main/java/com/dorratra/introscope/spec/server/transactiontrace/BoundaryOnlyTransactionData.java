/*
 * Transaction tree node whose only content is a resource name, a string-to-string parameter map
 * and child nodes, with its own compact binary format. writeInternal walks the tree depth-first
 * with an explicit stack and writes each node's header in pre-order through writeSelf.
 * readInternal rebuilds the same shape, using realizeSelf for each header and
 * TTCalledComponentData cursors to fill child arrays in order. Neither walk recurses, so deep
 * trees don't grow the Java call stack. writeExternal and readExternal use the same format.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.util.adt.CanonicalObjectPool;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/** 
 * transaction data holding only a resource, its parameters and its called components.
 * the tree is written and read with an iterative depth-first walk over an explicit stack.
 */

public class BoundaryOnlyTransactionData extends TransactionComponentData {
    
	private static final long serialVersionUID = -8762718901468459490L;
	private static final String kBatchHeaderResourceName = "BundledTrace";

	public BoundaryOnlyTransactionData(){
        //for deserialization
    }
    
    /** creates an artifical bundled transaction */
    public BoundaryOnlyTransactionData(BoundaryOnlyTransactionData[] bundledTransactions, HashMap params){
        // The synthetic parent node is named BundledTrace, carries the given parameters and has
        // the bundled transactions as its children.
        this(kBatchHeaderResourceName,params,bundledTransactions);
    }

    public BoundaryOnlyTransactionData(String resource, HashMap params,
            BoundaryOnlyTransactionData[] calledComponents) {
        super(resource, params, calledComponents);
        // Turns a null child array into an empty one.
        pruneNullValues();
    }
    
    private void pruneNullValues(){
        if (getSubNodes() == null) {
            setSubNodes(new BoundaryOnlyTransactionData[0]);
        }
    }
    
    public void setParameters(HashMap param) {
        super.setParameters(param);
    }

    /**
     * Read-walk cursor over a node's child array; fNextIndex is the next slot to create and read.
     */
    protected static class TTCalledComponentData {
        public BoundaryOnlyTransactionData[] fCalledComponents;
        public int fNextIndex;
    }
	
    /**
     * Writes one node header: resource, parameter count, key/value pairs, then child count. The
     * children are returned rather than written, so the caller controls the order. A null value is
     * written as an empty string and so reads back as "" rather than null. Keys and values must be
     * Strings, or the casts throw ClassCastException.
     */
    public BoundaryOnlyTransactionData[] writeSelf(BoundaryOnlyTransactionData data, DataOutput out) throws IOException {
        out.writeUTF(data.getResource());
        out.writeInt(data.getParameters().size());
        Iterator iterator = data.getParameters().entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			out.writeUTF((String) entry.getKey());
			if (entry.getValue() != null)
				out.writeUTF((String) entry.getValue());
			else
				out.writeUTF("");
		}
        out.writeInt(data.getSubNodeCount());
        if (data.getSubNodeCount() == 0){
            return new BoundaryOnlyTransactionData[0];
        }
        else {
            return (BoundaryOnlyTransactionData[]) data.getSubNodes();
        }
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        writeInternal(out);
    }
    
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        readInternal(in);
    }

    /**
     * Reads the header written by writeSelf and passes every string through CanonicalObjectPool.
     * Negative counts from a corrupt stream throw IOException. The returned child array has the
     * right length but only null slots, which readInternal fills.
     */
    protected BoundaryOnlyTransactionData[] realizeSelf(BoundaryOnlyTransactionData self, DataInput in) throws IOException {
        self.setResource(CanonicalObjectPool.getCanonicalString(in.readUTF()));
        int parameterCount = in.readInt();
        if (parameterCount < 0) {
            throw new IOException("Invalid parameter count: " + parameterCount);
        }
        if (parameterCount == 0) {
            self.setParameters(kNoParameters);
        }
        else {
            self.setParameters(new HashMap(parameterCount));
        }
        for (int i = 0; i < parameterCount; i++) {
        	String key = CanonicalObjectPool.getCanonicalString(in.readUTF());
        	String value = CanonicalObjectPool.getCanonicalString(in.readUTF());
            self.getParameters().put(key, value);
        }
        int calledComponentCount = in.readInt();
        if (calledComponentCount < 0) {
            throw new IOException("Invalid called component count: " + calledComponentCount);
        }
        if (calledComponentCount == 0) {
            self.setSubNodes(new BoundaryOnlyTransactionData[0]);
        }
        else {
            self.setSubNodes(new BoundaryOnlyTransactionData[calledComponentCount]);
        }
        return (BoundaryOnlyTransactionData[]) self.getSubNodes();
    }


    
    public void writeInternal(DataOutput out) throws IOException {
        LinkedList stack = new LinkedList();
        stack.addLast(this);
        while (true){
            BoundaryOnlyTransactionData current = (BoundaryOnlyTransactionData)stack.removeLast();
            BoundaryOnlyTransactionData[] children = writeSelf(current, out);
            // Children are pushed last to first so the first child is popped next, giving
            // pre-order. For a root with children A (which has child C) and B, the headers are
            // written root, A, C, B.
            for (int i = children.length-1; i >= 0; i--) {
                stack.addLast(children[i]);
            }
            if (stack.isEmpty()) {
                return;
            }
        }
    }
    
    protected void readInternal(DataInput in) throws IOException {
        LinkedList stack = new LinkedList();
        stack.addLast(this);
        while (true){
            Object top = stack.removeLast(); 
            // A cursor was popped: if slots remain, the next child is created and pushed above the
            // cursor, so its whole subtree is read before the next sibling. An exhausted cursor is
            // simply dropped.
            if (top instanceof TTCalledComponentData) {
                TTCalledComponentData children = (TTCalledComponentData) top;
                int index = children.fNextIndex++;
                if (index < children.fCalledComponents.length){
                    BoundaryOnlyTransactionData child = new BoundaryOnlyTransactionData();
                    children.fCalledComponents[index] = child;
                    stack.addLast(children);
                    stack.addLast(child);
                }
            }
            else if (top instanceof BoundaryOnlyTransactionData) {
                // A node was popped: its header is read and a cursor over its new child array
                // takes its place, mirroring the pre-order of writeInternal.
                BoundaryOnlyTransactionData current = (BoundaryOnlyTransactionData)top; 
                TTCalledComponentData children = new TTCalledComponentData();
                children.fCalledComponents = realizeSelf(current, in);
                stack.addLast(children);
            }
            // The stack becomes empty only after the root's cursor runs out, that is, once the
            // whole tree has been read.
            if (stack.isEmpty()) {
                return;
            }
        }
    }
}
