/*
 * Shows the user's notification history in a pull-to-refresh list and opens each item's message in
 * a dialog. The list is fetched when the view is built and again on each pull from the bottom.
 * Every successful fetch installs a new adapter, so the whole list is reloaded rather than
 * appended to. A button appears while scrolling down and scrolls back to the top when tapped.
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
import com.ss.app.smartshipapp.messages.GetNotitificationResponse;
import com.ss.app.smartshipapp.objects.MessageBase;
import com.ss.app.smartshipapp.objects.Notification;
import com.ss.app.smartshipapp.objects.RequestBase;
import com.ss.app.smartshipapp.utils.AsyncCallerTask;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.Utility;

public class NewsFragment extends BaseFragment {

    private FragmentActivity mContext;
    private PullToRefreshListView mLsView;
    private Button mTopButton;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
    }

    @Override
    protected void findViews(View contentView) {
        mLsView = (PullToRefreshListView) contentView.findViewById(R.id.list_notification_id);
        mLsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // The tapped row's Notification comes from the adapter view, and its message is
                // shown under the message title.
                Notification notification = (Notification) adapterView.getItemAtPosition(pos);
                Utility.showErrorDialog(notification.getMessage(), mContext.getString(R.string.tin_nhan));
            }
        });
        mLsView.setEmptyView(contentView.findViewById(R.id.empty));
        // Only a pull from the end refreshes, which is why onPullDownToRefresh is empty.
        mLsView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        mLsView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getNews();
            }
        });

        mTopButton = (Button) contentView.findViewById(R.id.to_top_button);
        mTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button hides itself first; after that, only scrolling forward again shows
                // it.
                view.setVisibility(View.GONE);
                mLsView.getRefreshableView().smoothScrollToPosition(0);
            }
        });

        mLsView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // First visible position seen at the previous scroll event, starting at 0.
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstItem, int visibleItemCount, int totalItemCount) {
                // Shows the button whenever the first visible row moves forward. It hides it once
                // the first visible row is 0, meaning the user is back at the top.
                if (mLastFirstVisibleItem < firstItem) {
                    mTopButton.setVisibility(View.VISIBLE);
                } else if (firstItem == 0) {
                    mTopButton.setVisibility(View.GONE);
                }
                mLastFirstVisibleItem = firstItem;
            }
        });

        getNews();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.news_fragment;
    }

    /**
     * Posts an empty RequestBase in a background task and shows the returned notifications. The
     * refresh indicator is stopped before the result is checked, so it stops on every path.
     */
    public void getNews() {
        new AsyncCallerTask(mContext, true) {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                HttpRequest request = new HttpRequest();
                RequestBase requestBase = new RequestBase();
                return request.PostObject("https://service.example/api/Account/GetHistoryNotification", requestBase, GetNotitificationResponse.class, mContext);
            }

            @Override
            protected void onPostExecute(Object o) {
                mLsView.onRefreshComplete();

                // A failed MessageBase shows its error and returns, which keeps the list already
                // shown.
                if (o instanceof MessageBase) {
                    MessageBase messageBase = (MessageBase) o;
                    if (!messageBase.isSuccess()) {
                        Utility.showErrorDialog(messageBase.getMessage(), mContext.getString(R.string.error_occus));
                        super.onPostExecute(o);
                        return;
                    }
                }

                // On a null response or null notifications nothing changes and the old adapter
                // stays.
                GetNotitificationResponse response = (GetNotitificationResponse) o;
                if (response != null && response.isSuccess()) {
                    Notification[] notifications = response.getData().getNotifications();
                    if (notifications != null) {
                        NotificationAdapter adapter = new NotificationAdapter(notifications, mContext);
                        mLsView.setAdapter(adapter);
                    }
                }
                super.onPostExecute(o);
            }
        }.execute();
    }
}
