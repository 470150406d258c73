/*
 * ListActivity that applies fonts to the activity once a layout resource is set.
 */
package com.cymeza.monkeyufo.engine;

import android.app.ListActivity;

public class NFListActivity extends ListActivity
{
    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        Utils.applyFontsToActivity(this);
    }
}
