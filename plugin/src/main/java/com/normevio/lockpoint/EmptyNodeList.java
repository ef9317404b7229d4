package com.normevio.lockpoint;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A node list with no nodes, for a request body that holds no XML.
 */
public class EmptyNodeList implements NodeList {

    @Override
    public Node item(int index) {
        return null;
    }

    @Override
    public int getLength() {
        return 0;
    }
}
