package com.dorratra.util.urlgrouper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A pretty stupid d-ary tree for storing the URL paths. The tree is broadened from /
 * and each new level represents one level of topology for the group.
 */
public class Tree {
    // the single node at the top of the tree
    private Node root = new Node("", null);

    /**
     * Add a URI even if only a portion of the URI path is given.
     */
    public void addNode(String urlPath) {
        // Empty segments are dropped, so "/a//b/" and "a/b" add the same nodes.
        String[] pathSegments = parseList(urlPath, "/");
        Node curParent = root;

        for (int i = 0; i < pathSegments.length; i++) {
            // Walking down with findOrAddChild shares common prefixes, so adding "/a/b" then
            // "/a/c" gives one "a" node with two kids.
            curParent = curParent.findOrAddChild(pathSegments[i]);
        }
    }

    // splits the list into tokens at any of the separator characters
    public static String[] parseList(String list, String separators) {

        Vector elements = new Vector();
        StringTokenizer tokenizer = new StringTokenizer(list, separators);

        while (tokenizer.hasMoreTokens()) {
            elements.addElement(tokenizer.nextToken());
        }
        String[] result = new String[elements.size()];

        elements.copyInto(result);
        return result;
    }

    /**
     * Builds every group at that level just to count them.
     */
    public int getNumberOfNodesInLevel(int level) {
        return getUrlGroupsInLevel(level).length;
    }

    /**
     * Level 0 is the root alone; level 1 holds first path segments, and so on. A level deeper than
     * any path yields an empty array.
     */
    public UrlGroup[] getUrlGroupsInLevel(int level) {
        // the current horizontal levels of the tree
        Set curNodes = new HashSet();
        curNodes.add(root);

        // iterate down the tree to find the desired horizontal level
        for (int i = 0; i < level; i++) {
            HashSet newNodes = new HashSet();

            for (Iterator it = curNodes.iterator(); it.hasNext();) {
                Node node = (Node) it.next();
                newNodes.addAll(node.getAllKids());
            }
            curNodes = newNodes;
        }

        // turn the nodes at the desired level into url groups
        ArrayList answer = new ArrayList();
        for (Iterator it = curNodes.iterator(); it.hasNext();) {
            Node n = (Node) it.next();
            // Key is the sanitized segment, so two nodes with the same segment under different
            // parents give UrlGroups that compare equal.
            answer.add(new UrlGroup(UrlGrouper.sanitize(n.urlSegment), n.toString(), n.urlSegment));
        }

        // HashSet iteration means the order of groups is unspecified.
        return (UrlGroup[]) answer.toArray(new UrlGroup[0]);
    }

    private static class Node {
        // the URL path fragmet
        public final String urlSegment;
        // the parent, if any
        public final Node parent;
        // string to child mapping
        public final HashMap children = new HashMap();

        public Node(String urlPath, Node parent) {
            this.urlSegment = urlPath;
            this.parent = parent;
        }

        public Node findOrAddChild(String childUrlSegment) {
            Node kid = (Node) children.get(childUrlSegment);
            if (kid == null) {
                kid = new Node(childUrlSegment, this);
                children.put(childUrlSegment, kid);
            }

            return kid;
        }

        public Set getAllKids() {
            return new HashSet(children.values());
        }

        /**
         * Root's segment is "", so a node under "a" prints as "/a/x" with the leading slash coming
         * from the root.
         */
        public String toString() {
            String fullUrlPath = this.urlSegment;
            Node p = this.parent;

            while (p != null) {
                fullUrlPath = p.urlSegment + "/" + fullUrlPath;
                p = p.parent;
            }
            return fullUrlPath;
        }
    }
}
