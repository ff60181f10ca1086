package com.weltarix.ebook;

import android.os.Bundle;

import com.weltarix.base.CategoryActivity;

public class MainActivity extends CategoryActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState ) {
        // Android throws if super.onCreate is skipped, so all setup comes from CategoryActivity.
        super.onCreate(savedInstanceState);
    }
}
