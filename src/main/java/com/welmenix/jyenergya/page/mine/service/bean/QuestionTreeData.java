/*
 * Holds the top-level question nodes in a list that starts empty, so addNode works before any
 * setNodes call replaces it.
 */
package com.welmenix.jyenergya.page.mine.service.bean;

import java.util.ArrayList;
import java.util.List;

public class QuestionTreeData {
    private List<QuestionNode> nodes = new ArrayList<>();

    public List<QuestionNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<QuestionNode> nodes) {
        this.nodes = nodes;
    }

    public void addNode(QuestionNode node) {
        nodes.add(node);
    }
}
