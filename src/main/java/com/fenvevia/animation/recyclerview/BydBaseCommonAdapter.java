/*
 * An adapter with no data: getItemCount reports 0 rows, so a RecyclerView using it has nothing to
 * create or bind, and both of those methods do nothing.
 */
package com.fenvevia.animation.recyclerview;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 适配封装   <br>
 */
public class BydBaseCommonAdapter extends RecyclerView.Adapter {

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return 0;
    }
}
