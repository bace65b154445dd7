/*
 * Fragment that inflates the about layout and keeps references to its terms and policy text views.
 * This class sets nothing on those views, and onViewCreated is empty.
 */
package org.beldefen.Features;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.beldefen.Classes.Label;
import org.beldefen.R;

public class AboutFragment extends Fragment {

    TextView policyView;
    TextView termsView;
    List<Label> items = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.about, container,false);

        termsView = (TextView)view.findViewById(R.id.terms);
        policyView = (TextView)view.findViewById(R.id.policy);


        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {

    }
}
