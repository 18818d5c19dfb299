// Stand-in for ActionBarPullToRefresh of ActionBar-PullToRefresh (uk.co.senab), whose 0.9 builder
// API no registry serves. Wires a PullToRefreshLayout into a view group.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    /**
     * The activity is ignored here, while the library keeps it to put its header view over the
     * action bar; this stub draws a progress bar inside the layout instead.
     */
    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static class SetupWizard {
        private ViewGroup mInsertInto;
        private int[] mIds;
        private View[] mViews;
        private boolean mAll;
        private OnRefreshListener mListener;

        /** The layout is put inside this group, around the group's current children. */
        public SetupWizard insertLayoutInto(ViewGroup viewGroup) {
            mInsertInto = viewGroup;
            return this;
        }

        public SetupWizard theseChildrenArePullable(int... ids) {
            mIds = ids;
            return this;
        }

        public SetupWizard theseChildrenArePullable(View... views) {
            mViews = views;
            return this;
        }

        public SetupWizard allChildrenArePullable() {
            mAll = true;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            if (mInsertInto != null) {
                layout.insertInto(mInsertInto);
            }
            if (mAll) {
                layout.addAllContentPullable();
            }
            if (mIds != null) {
                for (int id : mIds) {
                    View view = layout.findViewById(id);
                    if (view != null) {
                        layout.addPullable(view);
                    }
                }
            }
            if (mViews != null) {
                for (View view : mViews) {
                    if (view != null) {
                        layout.addPullable(view);
                    }
                }
            }
            layout.setOnRefreshListener(mListener);
        }
    }
}
