package com.fenvevia.widget;

/**
 * Interface definition for a callback to be invoked when the ItemView has changed.
 */
public interface OnPopupWindowItemChangeListener {

    /**
     * Called with the index of an item in the ItemView.
     *
     * @param index the index of the item in ItemView
     */
    void onItemClickable(int index);

}
