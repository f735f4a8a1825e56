/*
 * Contract for child views that can be told whether to behave horizontally.
 */
package com.fenvevia.viewsup;

public interface BydScrollerTouchChildView {

    void setHorizontal(boolean horizontal);

}
