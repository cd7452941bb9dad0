/*
 * Holds eleven custom layout attribute resource ids in one fixed-order array, so each attribute
 * has a stable index position.
 */
package com.zenvavo.laurene4020;

public final class AttrIds
{
    public static final int[] attrIds = {
            R.attr.minRow,
            R.attr.minColumn,
            R.attr.col,
            R.attr.colSpan,
            R.attr.row,
            R.attr.rowSpan,
            R.attr.flexX,
            R.attr.flexY,
            R.attr.maxX,
            R.attr.maxY,
            R.attr.focus
    };
}
