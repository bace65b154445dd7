/*
 * Lists four settings entries and routes a tap on each to a screen in HomeActivity. The adapter is
 * created over the fragment's items list, and then loadItems fills that list and notifies the
 * adapter, so the adapter and the fragment share one list. A tap arrives as the row's position,
 * which onItemClick maps to a navigateTo index.
 */
package org.beldefen.Features.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.beldefen.Classes.Label;
import org.beldefen.Features.settings.adapter.SettingsAdapter;
import org.beldefen.Features.settings.adapter.SettingsAdapter.OnSettingSelectedListener;
import org.beldefen.HomeActivity;
import org.beldefen.R;

public class SettingsFragment extends Fragment implements OnSettingSelectedListener {
    ListView listView;
    SettingsAdapter adapter;
    /**
     * Shared with the adapter, which reads it directly in getCount and getView.
     */
    List<Label> items = new ArrayList<>();


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lists, container, false);
        listView = (ListView) view.findViewById(R.id.infoSection);
        adapter = new SettingsAdapter(
                getActivity().getBaseContext(),
                items,
                this
        );
        listView.setAdapter(adapter);
        loadItems();
        return view;
    }


    /**
     * code is the row position in loadItems order: 0 (Profile Pictures) goes to 7, 1 (Profile ID
     * Image) to 6, 2 (Profile Details) to 9, and 3 (Password change) to 2. Any other value does
     * nothing.
     */
    @Override
    public void onItemClick(int code, String action) {
        if (code == 0) {
            ((HomeActivity) getActivity()).navigateTo(7);
        } else if (code == 1) {
            ((HomeActivity) getActivity()).navigateTo(6);
        } else if (code == 2) {
            ((HomeActivity) getActivity()).navigateTo(9);
        } else if (code == 3) {
            ((HomeActivity) getActivity()).navigateTo(2);
        }
    }

    /**
     * Each entry is a JSON string written with single quotes, which org.json accepts; the adapter
     * reads its name and description.
     */
    public void loadItems() {
        items.add(
                new Label(
                        "{'name':'Profile Pictures','description':'Update your profile & ID pictures','action':'profile'}"
                ));
        items.add(
                new Label(
                        "{'name':'Profile ID Image','description':'Update your profile ID image','action':'profile'}"
                ));
        items.add(
                new Label(
                        "{'name':'Profile Details','description':'Update you account information','action':'profile'}"
                ));
        items.add(
                new Label(
                        "{'name':'Password change','description':'Chage your password','action':'policy'}"
                ));

        adapter.notifyDataSetChanged();
    }

}
