package com.dorratra.util.xml;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An enumeration implementation that iterates over all absolute XML child nodes
 * of a given root-level element.  Note that this will include <i>all</i> child
 * nodes of a given element -- comment nodes, text nodes, etc. -- and consequently
 * is not designed to parse/iterate out XML sub elements.  For this kind of XML element iteration,
 * a more sophisticated or specialized XML element iteration is necessary.
 */
public class NodeListIterator implements Enumeration {
    private final NodeList fList;
    private final int fTotalCount;
    private int fCurrentIndex;

    public NodeListIterator(NodeList list) {
        fList = list;
        // Length is read once; nodes added to a live NodeList afterwards are not visited, and
        // removals can make item() return null.
        fTotalCount = fList.getLength();
        fCurrentIndex = 0;
    }

    public NodeListIterator(Element element) {
        this(element.getChildNodes());
    }

    /* (non-Javadoc)
    * @see java.util.Enumeration#hasMoreElements()
    */
    public boolean hasMoreElements() {
        if (fCurrentIndex < fTotalCount) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the next XML node in the iteration.
     * @return the next XML node in iteration
     * @throws NoSuchElementException if no nodes exist at the current
     * iteration point
     */
    public Node nextNode() throws NoSuchElementException {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }
        // Post-increment returns the current node and moves on by one.
        return fList.item(fCurrentIndex++);
    }

    /* (non-Javadoc)
    * @see java.util.Enumeration#nextElement()
    */
    public Object nextElement() throws NoSuchElementException {
        return nextNode();
    }

}
