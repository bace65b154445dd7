/*
 * Shows a fixed menu of three settings entries in a list and turns taps on them into navigation.
 * onCreateView inflates the layout and binds a SettingsAdapter over the items list, with this
 * fragment as its listener. It then fills the list through loadSettings. The adapter parses each
 * entry and calls onAction with a numeric code when a row is tapped.
 */
package org.beldefen.Features.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.beldefen.Classes.Label;
import org.beldefen.Classes.PopupDialogs;
import org.beldefen.Features.home.settings.SettingsAdapter;
import org.beldefen.HomeActivity;
import org.beldefen.R;

public class MenuFragment extends Fragment
        implements SettingsAdapter.ActionListener {

    ListView listView;
    List<Label> items = new ArrayList<Label>();
    SettingsAdapter adapter;

    public MenuFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lists, container, false);

        listView = (ListView) view.findViewById(R.id.infoSection);

        // The adapter reads this same list, so loadSettings has to run after this line. Each call
        // appends three entries to whatever items already holds.
        adapter = new SettingsAdapter(getActivity().getBaseContext(), items, this);

        listView.setAdapter(adapter);

        loadSettings();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public void onAction(int action, String message) {
        // Only codes 1 and 2 are handled here. Code 1 moves the host HomeActivity to screen 1,
        // code 2 opens message as a web page, and any other code does nothing.
        if (action == 1) {
            ((HomeActivity) getActivity()).navigateTo(1);
        } else if (action == 2) {
            PopupDialogs.showWebPage(getActivity(), message);
        }
    }

    // Each entry is a JSON description that SettingsAdapter reads
    public void loadSettings() {
        // The action value is what SettingsAdapter maps to a numeric code when the row is tapped.
        items.add(new Label("{'name':'Profile','description':'Your account details','action':'profile'}"));
        items.add(new Label("{'name':'Privacy Policy','description':'Read our privacy policy','action':'policy'}"));
        items.add(new Label("{'name':'Terms & Condition','description':'Read our terms & conditions','action':'terms'}"));
        // This is needed because the entries were added straight to the list the adapter reads,
        // not through the adapter itself.
        adapter.notifyDataSetChanged();
    }
}
