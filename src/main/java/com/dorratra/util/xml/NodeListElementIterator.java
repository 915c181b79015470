package com.dorratra.util.xml;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An enumeration implementation that iterators of XML sub elements of a given root-level
 * parent node.  It does so by parsing child node lists. Generally, this class is more
 * useful than <code>NodeListIterator</code>, which just iterates over the straight
 * list of child nodes of a parent XML node.
 */
public class NodeListElementIterator implements Enumeration {
    private final NodeListIterator fHelperIterator;
    private Element fNextElement;

    /**
     * Prefetches at construction so hasMoreElements needs one lookahead element, skipping text,
     * comment and other non-element nodes.
     */
    public NodeListElementIterator(NodeList list) {
        fHelperIterator = new NodeListIterator(list);
        prefetchNextElement();
    }

    public NodeListElementIterator(Element element) {
        fHelperIterator = new NodeListIterator(element);
        prefetchNextElement();
    }

    /**
     * Leaves fNextElement null when the list runs out, which is what ends the iteration.
     */
    private void prefetchNextElement() {
        fNextElement = null;
        while(fHelperIterator.hasMoreElements()) {
            Node currentNode = fHelperIterator.nextNode();
            if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                fNextElement = (Element)currentNode;
                break;
            }
        }
    }

    /* (non-Javadoc)
    * @see java.util.Enumeration#hasMoreElements()
    */
    public boolean hasMoreElements() {
        if (fNextElement != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the next XML element in the iteration.
     * @return the next XML element in iteration
     * @throws NoSuchElementException if no elements exists at the current
     * iteration point
     */
    public Element nextXMLElement() throws NoSuchElementException {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }
        Element result = fNextElement;
        // Advance before returning so hasMoreElements reflects the element after this one.
        prefetchNextElement();
        return result;
    }

    /* (non-Javadoc)
    * @see java.util.Enumeration#nextElement()
    */
    public Object nextElement() throws NoSuchElementException {
        return nextXMLElement();
    }
}
