package edu.cyverix.ds.graph;

/** Parameters of AutoLayout. */
public class AutolayoutParameters {

    /** Layers run left to right instead of top to bottom. */
    public boolean _horizHierarchy = false;
    /** Least gaps between boxes, in x and in y. */
    public int _minSpacingX = 30;
    public int _minSpacingY = 30;
    /** Prints what the layout did. */
    public boolean _verbose = false;
}
