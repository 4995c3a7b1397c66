/*
 * Enumerates the patterns a quader block can take, each with the id it serializes as and four
 * flags saying on which edges (left, right, bottom, top) a seam is drawn; the four accessors only
 * read those flags.
 */
package com.brirerio.mod.block.architecture;

import net.minecraft.util.StringRepresentable;

public enum QuaderPattern implements StringRepresentable {
    SINGLE("single", true, true, true, true),
    H_LEFT("h_left", true, false, true, true),
    H_RIGHT("h_right", false, true, true, true),
    V_BOTTOM("v_bottom", true, true, true, false),
    V_TOP("v_top", true, true, false, true),
    /**
     * A quad corner keeps seams on two adjacent edges only; bottom-left, for example, has seams
     * left and bottom and none right or top.
     */
    QUAD_BOTTOM_LEFT("quad_bottom_left", true, false, true, false),
    QUAD_BOTTOM_RIGHT("quad_bottom_right", false, true, true, false),
    QUAD_TOP_LEFT("quad_top_left", true, false, false, true),
    QUAD_TOP_RIGHT("quad_top_right", false, true, false, true),
    BIG_A("small_a", true, true, true, true),
    SMALL_B("small_b", true, true, true, true);
    private final String id;
    private final boolean seamLeft;
    private final boolean seamRight;
    private final boolean seamBottom;
    private final boolean seamTop;

    QuaderPattern(String id, boolean seamLeft, boolean seamRight, boolean seamBottom, boolean seamTop) {
        this.id = id;
        this.seamLeft = seamLeft;
        this.seamRight = seamRight;
        this.seamBottom = seamBottom;
        this.seamTop = seamTop;
    }

    @Override
    public String getSerializedName() {
        return id;
    }

    public boolean seamLeft() {
        return seamLeft;
    }

    public boolean seamRight() {
        return seamRight;
    }

    public boolean seamBottom() {
        return seamBottom;
    }

    public boolean seamTop() {
        return seamTop;
    }
}
