/*
 * Lists stored notifications page by page from a local database in a pull-to-refresh list, loading
 * them on a background task. mPageIndex is the shared cursor: pulling down resets it to 1 and
 * reloads, while pulling up advances it and appends. getNews reads it both in the query and when
 * merging the result into mListNotis, which is then copied into the adapter. Tapping a row shows
 * its message in a dialog, and a floating button returns the list to the top.
 */
package com.ss.app.smartshipapp.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.adapters.NotificationAdapter;
import com.ss.app.smartshipapp.base.BaseFragment;
import com.ss.app.smartshipapp.dbs.DbHandler;
import com.ss.app.smartshipapp.objects.Notification;
import com.ss.app.smartshipapp.utils.AsyncCallerTask;
import com.ss.app.smartshipapp.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class NotisFragment extends BaseFragment {

    private FragmentActivity mContext;
    private PullToRefreshListView mLsView;
    private ArrayList<Notification> mListNotis;
    private NotificationAdapter mNotificationAdapter;
    private Button mTopButton;
    private DbHandler mDbHandler;
    /**
     * This is the 1-based number of the last requested page; getNews may roll it back after an
     * empty result.
     */
    private int mPageIndex = 1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
        // The handler is opened here and closed in onDestroy, and the background query in getNews
        // goes through it.
        mDbHandler = new DbHandler(mContext);
    }

    @Override
    protected void findViews(View convertView) {
        mLsView = (PullToRefreshListView) convertView.findViewById(R.id.list_notification_id);
        mLsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Utility.showErrorDialog(
                        ((Notification) adapterView.getItemAtPosition(i)).getMessage(),
                        mContext.getString(R.string.tin_nhan)
                );
            }
        });

        // BOTH enables pull-down, which reloads from page 1, and pull-up, which loads the next
        // page.
        mLsView.setMode(PullToRefreshBase.Mode.BOTH);
        mLsView.setEmptyView(convertView.findViewById(R.id.empty));
        mLsView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                mPageIndex = 1;
                getNews();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                mPageIndex++;
                getNews();
            }
        });

        mListNotis = new ArrayList<>();

        mTopButton = (Button) convertView.findViewById(R.id.to_top_button);
        mTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button hides itself before scrolling, because the scroll listener only hides
                // it again once row 0 becomes the first visible row.
                view.setVisibility(View.GONE);
                mLsView.getRefreshableView().smoothScrollToPosition(0);
            }
        });

        // The adapter starts with an empty array; getNews later replaces its contents through
        // setList.
        mNotificationAdapter = new NotificationAdapter(mListNotis.toArray(new Notification[0]), mContext);
        mLsView.setAdapter(mNotificationAdapter);
        mLsView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // This starts at 0 and holds the first visible row from the previous callback, so
            // scroll direction can be told.
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Moving down shows the top button, for example when the first visible row goes
                // from 3 to 5. Reaching row 0 hides it, and moving up anywhere else leaves it as
                // it was.
                if (mLastFirstVisibleItem < firstVisibleItem) {
                    mTopButton.setVisibility(View.VISIBLE);
                } else if (firstVisibleItem == 0) {
                    mTopButton.setVisibility(View.GONE);
                }
                mLastFirstVisibleItem = firstVisibleItem;
            }
        });

        getNews();
    }

    @Override
    public void onDestroy() {
        mDbHandler.close();
        super.onDestroy();
    }

    public void getNews() {
        new AsyncCallerTask(mContext, true) {

            @Override
            protected Object doInBackground(Object[] objects) {
                return mDbHandler.getAllNotis(mPageIndex);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onPostExecute(Object o) {
                // The pull indicator is ended first, so it stops even when the page turns out
                // empty.
                mLsView.onRefreshComplete();
                List<Notification> list = (List<Notification>) o;
                // Page 1 rebuilds the list from scratch, dropping whatever earlier pages had
                // loaded; later pages append to it.
                if (mPageIndex == 1) {
                    mListNotis = new ArrayList<>();
                    for (int i = 0; i < list.size(); i++) {
                        mListNotis.add(list.get(i));
                    }
                } else {
                    if (list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            mListNotis.add(list.get(i));
                        }
                    } else {
                        // An empty later page undoes the increment from onPullUpToRefresh, so the
                        // next pull-up asks for the same page again. For example, at page 3 a
                        // pull-up requests page 4, and if page 4 is empty the index returns to 3.
                        mPageIndex--;
                    }
                }
                // The adapter receives a new array built from mListNotis, so later changes to the
                // list only appear after this call.
                mNotificationAdapter.setList(mListNotis.toArray(new Notification[0]));
                super.onPostExecute(o);
            }
        }.execute();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.notis_fragment;
    }
}
