/*
 * Abstract activity base that leaves onItemClick from AdapterView.OnItemClickListener for each
 * concrete subclass to implement.
 */
package com.mivorio.dev627090.app638747;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
