/*
 * Lets an adapter report whether it works on the horizontal axis.
 */
package com.fenvevia.viewsup.adapters;

public interface NestedFragLayoutAdapter {

    boolean isHorizontal();
}
