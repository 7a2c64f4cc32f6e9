/*
 * Abstract DashboardActivity base that leaves onItemClick for each concrete subclass to implement.
 */
package com.mivorio.dev627090.app638747;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
