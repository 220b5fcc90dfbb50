/*
 * Shows the seller's order templates, fetched from the server, in a ListView. onCreate sets up an
 * adapter over an empty list and then starts the request. Its success handler parses the Templates
 * array with Gson, swaps it into the adapter and shows the empty-list view only when the array is
 * empty. A reply without a Templates array, or a failed request, ends in an error dialog while the
 * list keeps its previous rows.
 */
package com.ss.app.smartshipapp.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.adapters.ListTemplateAdapter;
import com.ss.app.smartshipapp.base.BaseActivity;
import com.ss.app.smartshipapp.objects.TemplateOrder;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The seller's order templates. The "use" button of a row (ListTemplateAdapter) returns
 * RESULT_OK with the TemplateOrder (Serializable) under the extra "Template".
 */
public class ListTemplateOrderActivity extends BaseActivity {
    /** Request code ListOrdersFragment starts this screen with. */
    public static final int RESULT_CODE = 66;

    private ListTemplateAdapter mAdapter;
    private View mEmptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_template_order);
        setTextCenter(getString(R.string.template_header));
        mEmptyView = findViewById(R.id.empty_list_item);
        // The list starts empty so the screen can show before the request answers; loadTemplates
        // fills it.
        mAdapter = new ListTemplateAdapter(this, new ArrayList<TemplateOrder>());
        ((ListView) findViewById(R.id.listTemplate)).setAdapter(mAdapter);
        loadTemplates();
    }

    /** POST Order/GetTemplateOrders {AuthToken}: Data.Templates is an array of TemplateOrder. */
    private void loadTemplates() {
        new HttpRequest().postDataWithAuthToken(this, true, "https://orders.example/api/Order/GetTemplateOrders", null,
                new ResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject data) {
                        try {
                            // Gson builds one TemplateOrder per element of the JSON array.
                            TemplateOrder[] templates = new Gson().fromJson(data.getJSONArray("Templates").toString(),
                                    TemplateOrder[].class);
                            // A new ArrayList is built because Arrays.asList returns a fixed-size
                            // list backed by the array.
                            mAdapter.changeSources(new ArrayList<>(Arrays.asList(templates)));
                            // An empty array shows the empty-list view; any rows hide it again.
                            mEmptyView.setVisibility(templates.length == 0 ? View.VISIBLE : View.GONE);
                        } catch (JSONException e) {
                            // Reached when data holds no Templates array; the adapter keeps
                            // whatever rows it had.
                            Utility.showErrorDialog(getString(R.string.error_occus), "");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String message) {
                        Utility.showErrorDialog(message, getString(R.string.error_occus));
                    }
                });
    }
}
