/*
 * Activity that adds nothing to TitleActivity; onCreate only calls the superclass.
 */
package com.jalvedex.base;

import android.os.Bundle;

public class ClientTitleActivity extends TitleActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
