/*
 * Dialog that applies fonts to its views right after a layout resource is set; both constructors
 * only pass through to Dialog.
 */
package com.cymeza.monkeyufo.engine;

import android.app.Dialog;
import android.content.Context;

public class NFDialog extends Dialog
{
    public NFDialog(Context context) {
        super(context);
    }

    public NFDialog(Context context, int styleResID) {
        super(context, styleResID);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        Utils.applyFontsToDialog(this);
    }
}
