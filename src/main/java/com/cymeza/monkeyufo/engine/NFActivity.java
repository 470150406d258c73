/*
 * Activity base that runs Utils.applyFontsToActivity right after a layout resource is set.
 */
package com.cymeza.monkeyufo.engine;

import android.app.Activity;

public abstract class NFActivity extends Activity
{
    public static final boolean USE_CUSTOM_FONTS = true;

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        Utils.applyFontsToActivity(this);
    }
}
