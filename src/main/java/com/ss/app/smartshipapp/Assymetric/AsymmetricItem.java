package com.ss.app.smartshipapp.Assymetric;

/** An item of an AsymmetricRecyclerView: how many columns and rows it covers. */
public interface AsymmetricItem {
    int getColumnSpan();

    int getRowSpan();
}
