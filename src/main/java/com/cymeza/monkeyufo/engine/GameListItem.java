/*
 * Base list entry with a numeric ID; subclasses fill an inflated row view.
 */
package com.cymeza.monkeyufo.engine;

import android.view.View;

public abstract class GameListItem
{
    public GameListItem(int nID) {
	    this.nID = nID;
    }
	
    public int nID;
	
    public abstract void fillData(View view);
}
