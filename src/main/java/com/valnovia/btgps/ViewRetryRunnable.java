/*
 * Runs a HelpFragment retry on the UI thread. While the fragment is not added it re-posts itself
 * after retryDelay; otherwise it calls populateViews with the task's view.
 */
package com.valnovia.btgps;

import android.view.View;

class ViewRetryRunnable implements Runnable {
    final ViewRetryTask task;

    ViewRetryRunnable(ViewRetryTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (!task.fragment.isAdded()) {
            View view = task.view;
            if (view != null) {
                view.postDelayed(this, task.fragment.retryDelay);
            }
            return;
        }
        task.fragment.populateViews(task.view);
    }
}
