package com.midera.tqlpencomm.bean;

/**
 * An element (OID) code split into its index and the four bytes SA, SB, SC and SD above it.
 */
public class ElementCode {
    public int index;
    public int SA;
    public int SB;
    public int SC;
    public int SD;

    /**
     * Prints all five fields in declaration order, for logs.
     */
    @Override
    public String toString() {
        return "{index:" + index + ", SA:" + SA + ", SB:" + SB + ", SC:" + SC + ", SD:" + SD + "}";
    }
}
