// Stand-in for OnRefreshListener of ActionBar-PullToRefresh (uk.co.senab), whose 0.9 API no
// registry serves.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    /** Called when the user has pulled the given pullable view far enough to refresh. */
    void onRefreshStarted(View view);
}
