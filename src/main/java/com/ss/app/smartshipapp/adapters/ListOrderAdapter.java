/*
 * Shows orders in one of two row layouts, seller or shipper. Which one is chosen on each bind from
 * the loaded user, or from the stored user type while no user is loaded. Child views are cached in
 * a HolderView tag. Each row gets its id, times and addresses, a header coloured by order status,
 * and a category label with an icon. For shippers, a waiting order that is not marked private gets
 * an option button; it opens a popup whose hide action posts the order id and, on success, removes
 * the order from the shared list and redraws.
 */
package com.ss.app.smartshipapp.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ss.app.smartshipapp.R;
import com.ss.app.smartshipapp.custom.RoundedImageView;
import com.ss.app.smartshipapp.objects.CommonData;
import com.ss.app.smartshipapp.objects.Order;
import com.ss.app.smartshipapp.objects.Place;
import com.ss.app.smartshipapp.objects.User;
import com.ss.app.smartshipapp.utils.HttpRequest;
import com.ss.app.smartshipapp.utils.PreferenceDb;
import com.ss.app.smartshipapp.utils.ResponseHandler;
import com.ss.app.smartshipapp.utils.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListOrderAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Held by reference. setListOrders swaps it, and a successful hide removes from it, so the
     * list the caller passed in loses that order too.
     */
    private ArrayList<Order> mListOrders;
    /**
     * Captured once at construction; getView reads the user from CommonData again on every call.
     */
    private User mUser;

    public ListOrderAdapter(Context context, ArrayList<Order> orders) {
        mContext = context;
        mListOrders = orders;
        mUser = CommonData.getInstance().getUser();
    }

    public void setListOrders(ArrayList<Order> listOrders) {
        mListOrders = listOrders;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mListOrders.size();
    }

    @Override
    public Object getItem(int position) {
        return mListOrders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, not the order id, so ids shift after an order is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view;

        HolderView holderView;
        User user = CommonData.getInstance().getUser();

        // The stored user type is the fallback. A loaded user overrides it, so with a loaded
        // seller isSeller is true whatever was stored.
        boolean isSeller = PreferenceDb.getUserType(mContext) == User.USER_TYPE_SELLER;
        if (user != null) {
            isSeller = user.isSeller();
        }

        // A layout is picked only when a row is first inflated. A recycled convertView keeps the
        // layout and holder it was created with.
        if (convertView == null) {
            if (isSeller) {
                view = inflater.inflate(R.layout.seller_order_item_list_view,
                        parent, false);

                // The seller holder fills id, deadline, creation time, destination, header, status
                // and view count. Bid, amount, origin, fee, seller info and option button stay
                // null.
                holderView = new HolderView();
                holderView.idTextView = (TextView) view.findViewById(R.id.idTV);
                holderView.timeTextView = (TextView) view.findViewById(R.id.timeTV);
                holderView.createTimeTextView = (TextView) view.findViewById(R.id.createTimeTv);

                holderView.toTextView = (TextView) view.findViewById(R.id.toTV);

                holderView.headerFrameLayout = (FrameLayout) view.findViewById(R.id.headerFrameLayout);
                holderView.statusTextView = (TextView) view.findViewById(R.id.status_text_view);
                holderView.viewsTextView = (TextView) view.findViewById(R.id.sellerViews);

            } else {
                view = inflater.inflate(R.layout.shipper_order_item_list_view,
                        parent, false);

                // The shipper holder fills every field except createTimeTextView and
                // viewsTextView, which stay null.
                holderView = new HolderView();
                holderView.idTextView = (TextView) view.findViewById(R.id.idTV);

                holderView.bidTextView = (TextView) view.findViewById(R.id.tvBidPricetxt);
                holderView.bidpriceLayout = (LinearLayout) view.findViewById(R.id.layout_bidprice);
                holderView.amountTextView = (TextView) view.findViewById(R.id.amountTV);
                holderView.timeTextView = (TextView) view.findViewById(R.id.timeTV);

                holderView.fromTextView = (TextView) view.findViewById(R.id.fromTV);
                holderView.toTextView = (TextView) view.findViewById(R.id.toTV);
                holderView.feeTextView = (TextView) view.findViewById(R.id.feeTV);
                holderView.headerFrameLayout = (FrameLayout) view.findViewById(R.id.headerFrameLayout);
                holderView.statusTextView = (TextView) view.findViewById(R.id.status_text_view);

                holderView.sellerInfo = (LinearLayout) view.findViewById(R.id.sellerInfo);
                holderView.sellerName = (TextView) view.findViewById(R.id.name);
                holderView.sellerRating = (RatingBar) view.findViewById(R.id.rate);
                holderView.sellerAvatar = (RoundedImageView) view.findViewById(R.id.roundedAvatar);

                holderView.buttonShowOption = (Button) view.findViewById(R.id.button_show_tooltip_option);
            }

            // Both layouts have the category label, so it is looked up after either branch.
            holderView.kindTextView = (TextView) view.findViewById(R.id.kindTV);

            // Stored so that a recycled view skips the findViewById lookups.
            view.setTag(holderView);
        } else {
            view = convertView;
            holderView = (HolderView) view.getTag();
        }

        Order order = (Order) getItem(position);
        if (isSeller) {
            holderView.idTextView.setText("#" + order.getOrderId());
            // Deadline goes to timeTV and creation time to createTimeTv, both formatted by the
            // same Utility call.
            holderView.timeTextView.setText(Utility.getFullDateTimeDisplayFromSendData(order.getDeadline(), mContext));
            holderView.createTimeTextView.setText(Utility.getFullDateTimeDisplayFromSendData(order.getCreatedTime(), mContext));
            Place place = order.getToPlace();
            // An order without a Place falls back to its plain address string.
            if (place == null) {
                holderView.toTextView.setText(order.getToAddress());
            } else {
                holderView.toTextView.setText(place.getAddressString());
            }

            // The count fills %d, so 12 views shows as "12 shippers".
            holderView.viewsTextView.setText(String.format("%d shippers", order.getViews()));
        } else {
            holderView.idTextView.setText("#" + order.getOrderId());

            holderView.amountTextView.setText(Utility.displayCurrency(order.getAmount()));
            holderView.timeTextView.setText(Utility.getFullDateTimeDisplayFromSendData(order.getDeadline(), mContext));

            Place place = order.getFromPlace();
            // The bid row is visible only for a positive bid price. Its text is still set on every
            // bind, so it is ready when the row is shown.
            if (order.getBidPrice() > 0) {
                holderView.bidpriceLayout.setVisibility(View.VISIBLE);
            } else {
                holderView.bidpriceLayout.setVisibility(View.GONE);
            }

            holderView.bidTextView.setText(Utility.displayCurrency(order.getBidPrice()));
            if (place == null) {
                holderView.fromTextView.setText(order.getFromAddress());
            } else {
                holderView.fromTextView.setText(place.getAddressString());
            }

            place = order.getToPlace();
            if (place == null) {
                holderView.toTextView.setText(order.getToAddress());
            } else {
                holderView.toTextView.setText(place.getAddressString());
            }

            // Joins distance and fee as "<distance> km | <fee>", each formatted by Utility.
            holderView.feeTextView.setText(String.format("%s km | %s", Utility.displayFloat(order.getDistance()), Utility.displayCurrency(order.getDeliveryFee())));

            holderView.sellerName.setText(order.getSellerName());
            holderView.sellerRating.setRating(order.getSellerRate());
            // The seller avatar is loaded into the rounded image view by the shared image loader
            // from CommonData.
            CommonData.getInstance(). getImageLoader(mContext).displayImage(order.getSellerPictureUrl(), holderView.sellerAvatar);

            // ShipperOption
            final Button button = holderView.buttonShowOption;
            boolean isShowButton = true;
            // The button shows only for waiting orders whose private status is not 1. Any other
            // status, or private status 1, hides it.
            if (order.getStatus() != Order.ORDER_STATUS_WAITING || order.getPrivateStatus() == 1) {
                isShowButton = false;
            }
            if (isShowButton) {
                holderView.buttonShowOption.setVisibility(View.VISIBLE);
            } else {
                holderView.buttonShowOption.setVisibility(View.GONE);
            }
            // The listener is attached again on every bind, so a recycled button always refers to
            // the order of its current row.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int location[] = new int[2];
                    // The button's screen position tells showPopupHideOrder where to place the
                    // popup.
                    button.getLocationOnScreen(location);
                    final Dialog dialog = Utility.showPopupHideOrder(mContext, location[0], location[1]);

                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            HttpRequest request = new HttpRequest();
                            JSONObject param = new JSONObject();
                            try {
                                // The body is {"OrderId": <id>}. If the put throws, the trace is
                                // printed and the request is sent anyway.
                                param.put("OrderId", order.getOrderId());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The post carries the auth token. Success removes the order from
                            // mListOrders, redraws the rows and closes the popup. Failure closes
                            // the popup and shows the server error in an error dialog.
                            request.postDataWithAuthToken(mContext, false, "https://delivery.example/api/Order/HideOrder", param, new ResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, JSONObject response) {
                                    mListOrders.remove(order);
                                    notifyDataSetChanged();
                                    dialog.dismiss();
                                }

                                @Override
                                public void onFailure(int statusCode, String error) {
                                    dialog.dismiss();
                                    Utility.showErrorDialog(error, mContext.getString(R.string.error_occus));

                                }
                            });
                        }
                    };

                    // The popup must contain a view with id textHide, since only that view
                    // triggers the hide request.
                    TextView txt = (TextView) dialog.findViewById(R.id.textHide);
                    txt.setOnClickListener(listener);

                    dialog.show();
                }
            });
        }

        GradientDrawable shape = new GradientDrawable();
        // 6dp is converted to pixels for the corner radius.
        float radius = Utility.convertDpToPixel(6, mContext);
        // The eight values are x/y radius pairs for top-left, top-right, bottom-right and
        // bottom-left, so only the top corners are rounded.
        shape.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});

        // The defaults are the waiting style; every branch below sets all three again.
        int _drawableId = R.drawable.status_new;

        int _backGroundColor = R.color.status_waiting_bg;
        int _textColor = R.color.status_waiting_text;
        switch (order.getStatus()) {
            case Order.ORDER_STATUS_WAITING:
                // isSeller follows the loaded user, or the stored type while none is loaded.
                // Shippers see the plain waiting label, while sellers see it with the waiting
                // count, as in "<label> (3)".
                if (!isSeller) {
                    holderView.statusTextView.setText(mContext.getResources().getString(R.string.status_waiting));
                } else {
                    holderView.statusTextView.setText(String.format("%s (%d)",
                            mContext.getResources().getString(R.string.status_waiting), order.getWaittings()));
                }

                _drawableId = R.drawable.status_new;
                _backGroundColor = R.color.status_waiting_bg;
                _textColor = R.color.status_waiting_text;
                break;
            case Order.ORDER_STATUS_READY:
                _drawableId = R.drawable.status_accept;
                _backGroundColor = R.color.status_ready_bg;
                _textColor = R.color.status_ready_text;
                holderView.statusTextView.setText(mContext.getResources().getString(R.string.status_ready));

                break;
            case Order.ORDER_STATUS_SHIPPING:
                _drawableId = R.drawable.status_shipping;
                _backGroundColor = R.color.status_shipping_bg;
                _textColor = R.color.status_shipping_text;
                holderView.statusTextView.setText(mContext.getResources().getString(R.string.status_shipping));
                break;
            case Order.ORDER_STATUS_SHIPPED:
                _drawableId = R.drawable.status_done;
                _backGroundColor = R.color.status_shipped_bg;
                _textColor = R.color.status_shipped_text;
                holderView.statusTextView.setText(mContext.getResources().getString(R.string.status_shipped));
                break;
            // Any status other than the four named ones gets the deleted icon, colours and label.
            default:
                _drawableId = R.drawable.status_deleted;
                _backGroundColor = R.color.status_deleted_bg;
                _textColor = R.color.status_deleted_text;
                holderView.statusTextView.setText(mContext.getResources().getString(R.string.status_deleted));
        }

        // The status icon sits to the left of the status text.
        holderView.statusTextView.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(_drawableId), null, null, null);

        shape.setColor(mContext.getResources().getColor(_backGroundColor));

        // Each bind creates a fresh shape, so rows never share one background drawable.
        holderView.headerFrameLayout.setBackgroundDrawable(shape);
        holderView.statusTextView.setTextColor(mContext.getResources().getColor(_textColor));

        holderView.kindTextView.setText(Order.categoryFromId(order.getCategoryId(), mContext));

        int _categoryIconId = 0;
        // Category 5 gets icon_congkenh and every other id gets icon_khac.
        if (order.getCategoryId() == 5) {
            _categoryIconId = R.drawable.icon_congkenh;
        } else {
            _categoryIconId = R.drawable.icon_khac;
        }

        // This check runs after the one above, so ids 6 and 7 end with ic_urgent_cat: id 7 first
        // gets icon_khac, then ic_urgent_cat.
        if (order.getCategoryId()==7||order.getCategoryId()==6) {
            _categoryIconId = R.drawable.ic_urgent_cat;
        }

        holderView.kindTextView.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(mContext, _categoryIconId),  null, null, null);
        return view;
    }

    /**
     * Caches a row's child views. Fields that are not in the layout it was built for stay null, so
     * which fields can be used depends on the branch that created it.
     */
    public static class HolderView {
        public TextView idTextView;

        public LinearLayout bidpriceLayout;
        public TextView bidTextView;
        public TextView amountTextView;
        public TextView timeTextView;

        public TextView fromTextView;
        public TextView toTextView;
        public TextView feeTextView;

        public TextView kindTextView;

        public FrameLayout headerFrameLayout;
        public TextView statusTextView;

        public TextView createTimeTextView;

        public TextView viewsTextView;

        // For shipper
        public LinearLayout sellerInfo;
        public TextView sellerName;
        public RatingBar sellerRating;
        public RoundedImageView sellerAvatar;

        public Button buttonShowOption;
    }
}
