/*
 * Clears its adapter whenever the view leaves the window; the constructors just forward to the
 * matching RecyclerView constructors.
 */
package com.mivorio.dev794332.app950522;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A {@link RecyclerView} subclass that automatically removes its adapter when detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach; true removes and recycles the existing child views as
        // the adapter is set to null.
        swapAdapter(null, true);
    }

}
