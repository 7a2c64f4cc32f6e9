/*
 * A launcher screen built from a string-array resource of activity class names. Each name becomes
 * a list row labelled with the activity's manifest label, and a tap starts the class at the same
 * index. Because labels are added in array order, one per name, row positions and array indexes
 * always line up.
 */
package com.mivorio.dev627090.app638747;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists every screen by its label and opens the one tapped.
 */
public class HomeActivity extends ActionBarListDashboardActivity {
	/**
	 * Kept after onCreate so that onItemClick can map a row position back to a class name.
	 */
	private String[] screenClasses;

	@Override
	protected void setContentView() {
		setContentView(R.layout.home);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate, which is where the toolbar is looked up.
		setToolbarTitle(R.string.app_name);
		screenClasses = getResources().getStringArray(R.array.home_screen_classes);
		List<CharSequence> labels = new ArrayList<CharSequence>();
		PackageManager pm = getPackageManager();
		for (String name : screenClasses) {
			try {
				// The ComponentName resolves the name within this app's package.
				labels.add(pm.getActivityInfo(new ComponentName(this, name), 0).loadLabel(pm));
			} catch (PackageManager.NameNotFoundException e) {
				// A name not declared in the manifest still gets a row, shown as its raw class
				// name, so positions stay aligned.
				labels.add(name);
			}
		}
		ListView list = (ListView) findViewById(R.id.screen_list);
		list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position indexes screenClasses directly, since there is exactly one label per class
		// name.
		startActivity(new Intent().setClassName(this, screenClasses[position]));
	}
}
