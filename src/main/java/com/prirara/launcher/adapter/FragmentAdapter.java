/*
 * Gives a pager five fragments that are created once in the constructor and kept for the adapter's
 * lifetime. Page order is ToolsFragment, HomePageFragment, LifeFragment, EntertainmentFragment,
 * MoreFragment, so index 1 is the home page.
 */
package com.prirara.launcher.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.prirara.launcher.fragment.EntertainmentFragment;
import com.prirara.launcher.fragment.HomePageFragment;
import com.prirara.launcher.fragment.LifeFragment;
import com.prirara.launcher.fragment.MoreFragment;
import com.prirara.launcher.fragment.ToolsFragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentAdapter extends FragmentPagerAdapter {
	
	private List<Fragment>fragments;
	 

	public FragmentAdapter(FragmentManager fm) {
		super(fm);
		fragments=new ArrayList<Fragment>();
		ToolsFragment tf=new ToolsFragment();
		HomePageFragment hpf=new HomePageFragment();
		LifeFragment lf=new LifeFragment();
		EntertainmentFragment ef=new EntertainmentFragment();
		MoreFragment mf=new MoreFragment();
		// Insertion order fixes each fragment's page index.
		fragments.add(tf);
		fragments.add(hpf);
		fragments.add(lf);
		fragments.add(ef);
		fragments.add(mf);
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the same stored instance for a given position on every call.
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		// Hard-coded to match the five fragments added in the constructor; the two must change
		// together.
		return 5;
	}

}
