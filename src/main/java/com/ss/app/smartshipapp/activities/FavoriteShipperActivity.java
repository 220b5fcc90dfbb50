/*
 * Shows a paged, searchable list of shippers from the remote service, filtered by the shipper type
 * passed in the launching intent, and lets the user add or remove favorites. Pull-down, search
 * submit and every change of search text reset paging to page 1 and refetch. Pull-up advances the
 * page and appends the results. mPageIndex is shared by the refresh listeners, the search listener
 * and the response handlers, which roll it back when a later page comes back empty or the request
 * fails. Adding or removing posts to the service and then reloads page 1.
 */
package com.ss.app.smartshipapp.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.adapters.FavoriteShipperAdapter;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.objects.FavoriteShipper;
import com.ss.app.smartshipapp.objects.Order;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.PreferenceDb;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteShipperActivity extends BaseActivity implements View.OnClickListener {
	ImageButton mAddShipper;
	PullToRefreshListView mFavoriteShipperListView;
	Context mContext;
	ArrayList<FavoriteShipper> mShippers;
	FavoriteShipperAdapter mFavoriteShipperAdapter;
	/**
	 * 1-based page number sent as pageIndex; page 1 replaces the list contents, higher pages
	 * append to it.
	 */
	private int mPageIndex = 1;
	public boolean IsTakingShipper;
	public boolean mIsSelect;
	/**
	 * Stays 0 when the intent has no ShipperType; it is sent as favoriteType on every fetch and
	 * only values 1 and 2 pick a title.
	 */
	int mShipperType = 0;
	SearchView mSearchView;
	private Button mTopButton;
	Order mOrder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite_shipper);

		mShipperType =  getIntent().getIntExtra("ShipperType", 0);
		IsTakingShipper = getIntent().getBooleanExtra("IsTakingShipper", false);
		mIsSelect = getIntent().getBooleanExtra("IsSelectShipper", false);
		mOrder = (Order) getIntent().getSerializableExtra("Order");

		// Later checks override earlier titles: for type 2 with an Order and IsSelectShipper true,
		// the title ends as select_shipper_for_order.
		if (mShipperType == 1)
			setTextCenter(getString(R.string.list_favorite_ship_btn));
		if (mShipperType == 2){
			setTextCenter(getString(R.string.list_of_shipper_employee));
			if (mOrder!= null){
				setTextCenter(getString(R.string.select_taking_shipper));
			}
		}
		if (mIsSelect){
			setTextCenter(getString(R.string.select_shipper_for_order));
		}
		mContext = this;
		mAddShipper = (ImageButton) findViewById(R.id.add_shipper_btn);
		// Kept hidden until a fetch reports TotalRecords of 0.
		mAddShipper.setVisibility(View.GONE);
		mAddShipper.setOnClickListener(this);
		mFavoriteShipperListView = (PullToRefreshListView) findViewById(R.id.list_favorite_shipper);
		mFavoriteShipperListView.setEmptyView(findViewById(R.id.empty_list_item));
		mFavoriteShipperListView.setMode(PullToRefreshBase.Mode.BOTH);
		mFavoriteShipperListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						mPageIndex = 1;
						// mSearchView is assigned further down in onCreate, but this listener only
						// runs on a user pull, after onCreate has finished.
						getData(mSearchView.getQuery().toString());
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Incremented before the request; the handlers in getData undo it when the
						// page is empty or the call fails.
						mPageIndex++;
						getData(mSearchView.getQuery().toString());
					}

				});

		mTopButton = (Button) findViewById(R.id.to_top_button);
		mTopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setVisibility(View.GONE);
				mFavoriteShipperListView.getRefreshableView().smoothScrollToPosition(0);

			}
		});
		mFavoriteShipperListView.setOnScrollListener( new AbsListView.OnScrollListener() {
			private int mLastFirstVisibleItem;

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// A growing first visible index means scrolling down, which shows the button;
				// reaching index 0 hides it, and scrolling up elsewhere leaves it unchanged.
				if (mLastFirstVisibleItem < firstVisibleItem) {
					mTopButton.setVisibility(View.VISIBLE);
				}
				else if (firstVisibleItem == 0) {
					mTopButton.setVisibility(View.GONE);
				}
				mLastFirstVisibleItem = firstVisibleItem;

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}
		});
		//search view
		mSearchView = (SearchView) findViewById(R.id.searchViewShipper);
		// Finds the query text field inside the platform SearchView by its resource name so its
		// text size can be set to 14.
		int id = mSearchView.getContext()
				.getResources().getIdentifier("android:id/search_src_text", null, null);
		EditText  textView = (EditText) mSearchView.findViewById(id);
		textView.setTextSize(14);
		
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				mPageIndex = 1;
				getData(query);
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// Each keystroke starts a fresh page-1 request with the current text.
				mPageIndex = 1;
				getData(newText);
				return false;
			}
		});
		// Must exist before the first response arrives, because the success handler clears and
		// appends to this list.
		mShippers = new ArrayList<FavoriteShipper>();
		getData("");
	}

	/**
	 * With isAdded true it sends mShipperType as FavoriteType along with the search text; with
	 * isAdded false it sends type 0 and the shipper id in SearchText. On success it reloads page
	 * 1, keeping the search text after an add and clearing it after a removal.
	 */
	private void addShipper(final String searchText,final boolean isAdded) {
		HttpRequest request = new HttpRequest();
		JSONObject jsonData = new JSONObject();
		try {
			jsonData.put("authToken", PreferenceDb.getAuthToken(this));
			jsonData.put("FavoriteType", isAdded ? mShipperType : 0);
			jsonData.put("SearchText", searchText);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		request.postData(mContext, false,
				"https://shipping-service.example/api/TrustShipper/AddFavoriteShipper", jsonData,
				new ResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						mPageIndex = 1;
						getData(isAdded ? searchText : "");
					}

					@Override
					public void onFailure(int statusCode, String responseString) {
						Utility.showErrorDialog(responseString,
								getString(R.string.error_occus));
					}
				});
	}

	/**
	 * Fetches page mPageIndex for mShipperType and the given search text, then merges the result
	 * into mShippers and the adapter.
	 */
	private void getData(final String searchText) {
		HttpRequest request = new HttpRequest();
		List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
		param.add(new BasicNameValuePair("pageIndex", String.valueOf(mPageIndex)));
		param.add(new BasicNameValuePair("favoriteType", String.valueOf(mShipperType)));
		param.add(new BasicNameValuePair("searchText", String.valueOf(searchText)));
		request.getDataWithAuthToken(mContext,
				"https://shipping-service.example/api/TrustShipper/GetFavoriteShippers", param,
				new ResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						mFavoriteShipperListView.onRefreshComplete();
						try {
							Gson gson = new Gson();
							FavoriteShipper[] data = gson.fromJson(response
									.getJSONArray("Shippers").toString(),
									FavoriteShipper[].class);
							// A total of 0 clears the list and shows the add button; the adapter
							// is created on the first response and fed later lists through
							// changeSource.
							int totalRecord = response.getInt("TotalRecords");
							if (totalRecord == 0){
								mAddShipper.setVisibility(View.VISIBLE);
								mShippers.clear();
								if (mFavoriteShipperAdapter == null) {
									mFavoriteShipperAdapter = new FavoriteShipperAdapter(
											FavoriteShipperActivity.this,
											mShippers,mOrder,IsTakingShipper,mIsSelect);
									mFavoriteShipperListView
											.setAdapter(mFavoriteShipperAdapter);
								} else
									mFavoriteShipperAdapter
											.changeSource(mShippers);
							}
							else {
								mAddShipper.setVisibility(View.GONE);
								if (data.length == 0) {
								
									// Example: page 3 returns no rows while the total is nonzero,
									// so the index falls back to 2 and the next pull-up asks for
									// page 3 again; the list is left unchanged.
									mPageIndex--;
								} else {
									// Example: after a search resets to page 1, the rows from
									// earlier pages are dropped before the new rows are added;
									// page 2 rows are appended after page 1.
									if (mPageIndex == 1)
										mShippers.clear();
									for (int i = 0; i < data.length; i++) {
										mShippers.add(data[i]);
									}
									if (mFavoriteShipperAdapter == null) {
										mFavoriteShipperAdapter = new FavoriteShipperAdapter(
												FavoriteShipperActivity.this,
												mShippers,mOrder,IsTakingShipper,mIsSelect);
										mFavoriteShipperListView
												.setAdapter(mFavoriteShipperAdapter);
									} else
										mFavoriteShipperAdapter
												.changeSource(mShippers);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, String responseString) {
						mFavoriteShipperListView.onRefreshComplete();
						// Undoes a pull-up's increment, so the next pull-up asks for the same page.
						if (mPageIndex > 1)
							mPageIndex--;
						Utility.showErrorDialog(responseString,
								getString(R.string.error_occus));
					}
				});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		final String shipperId;
		switch (v.getId()) {
		case R.id.add_shipper_btn:
			String searchText = mSearchView.getQuery().toString();
			// An empty query shows an alert and sends nothing, since the typed text is what gets
			// added.
			if (searchText == null || searchText.isEmpty()){
				Utility.showErrorDialog(getString(R.string.noti_alert_search_shipper), "");
				return;
			}
			addShipper(searchText, true);
			break;
			
		case R.id.removewShipperBtn:
			// The shipper id comes from the clicked view's tag.
			shipperId = v.getTag().toString();
			Utility.showMessageConfirm(FavoriteShipperActivity.this, 0, getString(R.string.noti_remove_shipper), 0, 0, null, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removal reuses addShipper with isAdded false, after the user confirms.
					addShipper(shipperId,false);
				}
			});
			
			break;
		default:
			break;
		}
	}
}
