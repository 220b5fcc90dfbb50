/*
 * Shows a searchable list of places loaded from the server and returns the tapped one to the host
 * activity; the list holds either the user's favorite addresses or hub addresses. setHub must be
 * called before findViews runs, because findViews reads IsHub once to choose the loader. Each
 * loader replaces mSearchPlaceAdapter and reapplies the current query. A tap puts the place's
 * coordinates, name and vicinity, plus the host's IsFrom flag, into the result and finishes the
 * host.
 */
package com.ss.app.smartshipapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.gson.Gson;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.adapters.SearchPlaceAdapter;
import com.ss.app.smartshipapp.base.BaseFragment;
import com.ss.app.smartshipapp.objects.FavoriteAddress;
import com.ss.app.smartshipapp.objects.Place;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.PreferenceDb;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchPlaceByFavoriteFragment extends BaseFragment {

    /**
     * Set in onAttach, which Android calls before the view is built, so findViews can use it.
     */
    private Activity mActivity;
    private ListView mListView;
    /**
     * Rebuilt from scratch by each successful load.
     */
    private ArrayList<Place> listAddresses;
    private SearchPlaceAdapter mSearchPlaceAdapter;
    private SearchView mSearchView;
    /**
     * True loads hub addresses instead of favorites; read only in findViews.
     */
    private boolean IsHub;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_search_place_by_name;
    }

    @Override
    protected void findViews(View contentView) {
        mListView = (ListView) contentView.findViewById(R.id.listView);
        // Starts with an empty adapter, so the list shows its empty view and filtering works
        // before the server answers.
        mSearchPlaceAdapter = new SearchPlaceAdapter(mActivity, new ArrayList<Place>());
        mSearchView = (SearchView) contentView.findViewById(R.id.searchView);
        // style the text field inside the search view
        int searchPlateId = mSearchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);
        EditText searchPlate = (EditText) mSearchView.findViewById(searchPlateId);
        searchPlate.setTextColor(Color.BLACK);
        searchPlate.setTextSize(14f);

        mListView.setAdapter(mSearchPlaceAdapter);
        mSearchView.setQueryHint(getString(R.string.search));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the SearchView's default handling; filtering
                // already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                if (mSearchPlaceAdapter != null) {
                    // Filters whichever adapter is current at that moment. A query typed before
                    // loading filters the placeholder, and the loaded list once it arrives.
                    mSearchPlaceAdapter.filter(text);
                }
                return false;
            }
        });
        mListView.setEmptyView(contentView.findViewById(R.id.empty_list_item));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                Place place = (Place) (parent.getItemAtPosition(position));
                result.putExtra("Longitude", place.getLongitude());
                result.putExtra("Latitude", place.getLatitude());
                result.putExtra("Name", place.getName());
                result.putExtra("Vicinity", place.getVicinity());
                // IsFrom is copied from the host's intent, true when absent, so the caller gets
                // back the flag it sent.
                result.putExtra("IsFrom", mActivity.getIntent().getBooleanExtra("IsFrom", true));
                mActivity.setResult(Activity.RESULT_OK, result);
                mActivity.finish();
            }
        });
        // IsHub is read once here; calling setHub afterwards does not reload.
        if (IsHub) {
            getHub();
        } else {
            getSuggestionInfo();
        }
    }

    /**
     * Loads favorites as page 1 with size 100, so one request brings at most 100 entries. Each
     * FavoriteAddress maps Address to the name, AddressDetail to the vicinity and Lat/Lng to the
     * coordinates.
     */
    private void getSuggestionInfo() {
        JSONObject params = new JSONObject();
        try {
            params.put("PageIndex", 1);
            params.put("PageSize", 100);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequest httpRequest = new HttpRequest();
        ResponseHandler responseHandler = new ResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject object) {
                try {
                    Gson gson = new Gson();
                    JSONArray addressArray = object.getJSONArray("FavoriteAddress");
                    listAddresses = new ArrayList<Place>();
                    for (int i = 0; i < addressArray.length(); i++) {
                        FavoriteAddress obj = gson.fromJson(addressArray.getJSONObject(i).toString(), FavoriteAddress.class);
                        Place place = new Place();
                        place.setName(obj.getAddress());
                        place.setVicinity(obj.getAddressDetail());
                        place.setLatitude(obj.getLat());
                        place.setLongitude(obj.getLng());
                        listAddresses.add(place);
                    }
                    mSearchPlaceAdapter = new SearchPlaceAdapter(mActivity, listAddresses);
                    mListView.setAdapter(mSearchPlaceAdapter);
                    // A query typed before the list arrived filters it too.
                    mSearchPlaceAdapter.filter(mSearchView.getQuery().toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errCode, String errMessage) {
                Utility.showErrorDialog(errMessage, getString(R.string.error_occus));
            }
        };
        httpRequest.postDataWithAuthToken(mActivity, true,
                "https://delivery-service.example/api/Account/GetFavoriteAddress", params, responseHandler);
    }

    /**
     * Loads hub addresses by GET, passing the stored auth token and pageIndex 1 as parameters. Hub
     * places get only a name and coordinates; no vicinity is set on them.
     */
    private void getHub() {
        HttpRequest httpRequest = new HttpRequest();
        List<BasicNameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("authToken", PreferenceDb.getAuthToken(mActivity)));
        nameValuePairs.add(new BasicNameValuePair("pageIndex", String.valueOf(1)));
        httpRequest.getDataWithAuthTokenSync(mActivity,
                "https://delivery-service.example/api/TrustShipper/GetHubAddress", nameValuePairs,
                new ResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject object) {
                        try {
                            JSONArray addressArray = object.getJSONArray("HubAddress");
                            listAddresses = new ArrayList<Place>();
                            for (int i = 0; i < addressArray.length(); i++) {
                                JSONObject obj = addressArray.getJSONObject(i);
                                Place place = new Place();
                                // getString and getDouble throw when a field is missing, which
                                // ends the load through the catch below.
                                place.setName(obj.getString("Address"));
                                place.setLatitude(obj.getDouble("Lat"));
                                place.setLongitude(obj.getDouble("Lng"));
                                listAddresses.add(place);
                            }
                            mSearchPlaceAdapter = new SearchPlaceAdapter(mActivity, listAddresses);
                            mListView.setAdapter(mSearchPlaceAdapter);
                            mSearchPlaceAdapter.filter(mSearchView.getQuery().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int errCode, String errMessage) {
                        Utility.showErrorDialog(errMessage, getString(R.string.error_occus));
                    }
                });
    }

    public void setHub(boolean hub) {
        IsHub = hub;
    }
}
