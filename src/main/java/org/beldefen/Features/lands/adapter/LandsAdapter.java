/*
 * Turns a list of Label records, each holding one land as JSON text, into list rows. getView
 * parses the record, fills the name and size, loads the picture into both an ImageView through
 * Picasso and a WebView page, and wires the details link to the listener. Rows are recycled
 * through a LandsViewHolder kept in the view's tag, so each bind must reset what a previous record
 * set.
 */
package org.beldefen.Features.lands.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.beldefen.Classes.Label;
import org.beldefen.R;

public class LandsAdapter extends BaseAdapter {

    /**
     * Stored as given by the constructor, so the owner changes this list and calls
     * notifyDataSetChanged to refresh rows.
     */
    private List<Label> items;
    private Context context;
    private LayoutInflater inflater;
    private ActionListener listener;

    public LandsAdapter(Context context, List<Label> items, ActionListener listener) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Row callback: the int picks the action and the string carries the record's raw JSON text.
     */
    public interface ActionListener {
        void onAction(int action, String item);
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot, not the record.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Label item = (Label)getItem(position);
        final LandsViewHolder viewHolder;
        // A new row is inflated once and its child views are cached in the holder; a recycled row
        // takes its holder back from the tag.
        if(convertView == null) {
            viewHolder = new LandsViewHolder();
            convertView = inflater.inflate(R.layout.lands, null);
            viewHolder.subLabel = (TextView) convertView.findViewById(R.id.sublabel);
            viewHolder.label  = (TextView)convertView.findViewById(R.id.label);
            viewHolder.image  = (ImageView)convertView.findViewById(R.id.img);
            viewHolder.webImage = (WebView)convertView.findViewById(R.id.webimage);
            viewHolder.viewDetails = (TextView)convertView.findViewById(R.id.viewdetails);

            convertView.setTag(viewHolder);
        } else {
            viewHolder  = (LandsViewHolder) convertView.getTag();
        }

        try {
            // Each Label's text must be a JSON object; anything else throws to the catch and
            // leaves the row as the recycled view had it.
            JSONObject obj = new JSONObject(item.getText());
            viewHolder.label.setText(obj.optString("name"));
            // optString gives an empty string for a missing key, so a record without a size shows
            // the heading with a blank value.
            viewHolder.subLabel.setText("Land Size \n"+obj.optString("size"));

            if(obj.has("images") && !obj.optString("images").equals("")) {
                // The images value is split on the pipe character; for "a.jpg|b.jpg" the array is
                // ["a.jpg", "b.jpg"] and the row uses "b.jpg".
                String[] url = obj.optString("images").split("\\|");
                viewHolder.webImage.setVisibility(View.GONE);
                viewHolder.image.setVisibility(View.VISIBLE);
                // Only the last image is shown; relative paths get the site prefix
                if(!url[url.length-1].startsWith("https://estates.example")){
                    url[url.length-1] = "https://estates.example"+url[url.length-1];
                }
                if (url[url.length-1] != null) {
                    Picasso.with(context).load(url[url.length-1]).centerInside().placeholder(R.drawable.logo).error(R.drawable.logo).fit().into(viewHolder.image);
                }
                viewHolder.webImage.clearCache(true);
                String imageData= "<html><body>";
                imageData += "<div style='background:#0CA872;position:absolute;width:100%;height:160px; overflow:hidden;top:0;left:0;'>";
                // The WebView draws the same picture stretched to full width inside a fixed 160px
                // green box; the URL is HTML-encoded before it goes into the src attribute.
                imageData += "<img src='" + TextUtils.htmlEncode(url[url.length - 1]) + "' style='position:absolute;width:100%;top:0;left:0;'/>";
                imageData += "</div></body></html>";
                viewHolder.webImage.loadData(imageData, "text/html", null);
                viewHolder.webImage.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            } else {
                // A recycled row drops the last record's picture for the layout's logo.
                Picasso.with(context).cancelRequest(viewHolder.image);
                viewHolder.image.setImageResource(R.drawable.logo);
            }

            // A new listener is set on each bind so a recycled row reports its current record, not
            // the one it first showed.
            viewHolder.viewDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Action code 3 is sent with the record's full JSON text.
                    listener.onAction(3, item.getText());
                }
            });

        } catch (JSONException e) {
            Log.e("LandApp","Error",e);
        }
        return convertView;
    }

    /**
     * Caches one row's child views so findViewById runs only when a row is first inflated.
     */
    public static class LandsViewHolder {
        public TextView subLabel;
        public TextView label;
        public TextView viewDetails;
        public ImageView image;
        public WebView webImage;
    }
}
