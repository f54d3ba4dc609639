/*
 * Builds the cloud screens' drawer as a plain white ListView of two rows, and passes the position
 * of a tapped row to the hosting activity. setUp must be called once the activity's views exist,
 * because it looks up the drawer's container by id. The container and the DrawerLayout it stores
 * are what the click handler and toggleDrawer open and close; toggleDrawer needs both to be set.
 */
package com.weltavel.aicmobile.fragment;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The drawer of the cloud screens. Its rows are read by position in
 * onNavigationDrawerItemSelected: 0 logs out, 1 switches account.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * The hosting activity must implement this. The click handler casts getActivity() to it, so
     * any other host fails with ClassCastException on the first tap.
     */
    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setBackgroundColor(Color.WHITE);
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                new String[] { "Log out", "Switch account" }));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Before setUp the drawer layout is null, so a tap then only reports the position.
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(mFragmentContainerView);
                }
                ((NavigationDrawerCallbacks) getActivity()).onNavigationDrawerItemSelected(position);
            }
        });
        return list;
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
    }

    public void toggleDrawer() {
        if (mDrawerLayout.isDrawerOpen(mFragmentContainerView)) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        } else {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }
}
