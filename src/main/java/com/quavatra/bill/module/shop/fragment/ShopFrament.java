/*
 * Hosts a web-based shop page inside a fragment that keeps its instance across configuration
 * changes. After the layout is inflated, onViewCreated looks up the header views and builds an
 * FXingShopView. That view loads the shop page, is handed the search text and the right-hand
 * button, and is placed in the container. The back button is wired to finish the host activity.
 */
package com.quavatra.bill.module.shop.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.base.listener.BaseClickListener;
import com.quavatra.bill.R;
import com.quavatra.bill.module.shop.ui.FXingShopView;

public class ShopFrament extends Fragment {
    private ImageView backButton;
    private TextView searchView;
    private ImageView rightButton;
    private FrameLayout shopContainer;
    private Context context;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Retaining the instance keeps this fragment object and its fields when the activity is
        // recreated, which is why onViewCreated reassigns them for each new view.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_shopping, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A retained fragment outlives its activity: the views are built for the current one.
        context = getActivity();
        initViews(view);
        // addShopView relies on initViews having filled searchView, rightButton and shopContainer,
        // so the two calls must stay in this order.
        addShopView();
        setupBackClick();
    }

    public void initViews(View view) {
        backButton = (ImageView) view.findViewById(R.id.imgBack);
        searchView = (TextView) view.findViewById(R.id.tvSearch);
        rightButton = (ImageView) view.findViewById(R.id.imgRight);
        shopContainer = (FrameLayout) view.findViewById(R.id.layoutShop);
    }

    public void addShopView() {
        FXingShopView shopView = new FXingShopView(context);
        shopView.loadUrl("https://shop.example/index.php?r=index/wap");
        shopView.setSearchView(searchView);
        shopView.setRightButton(rightButton);
        shopContainer.addView(shopView);
    }

    public void setupBackClick() {
        backButton.setOnClickListener(new BaseClickListener() {
            @Override
            public void onViewClick(View view) {
                ((Activity) context).finish();
            }
        });
    }

}
