/*
 * Turns each Label in the shared list, whose text is one house as JSON, into a row with the house
 * name, a "View Details" link and a picture. Rows are recycled by keeping a ViewHolder in each
 * view's tag. When a house lists images, the last one is loaded with Picasso into the ImageView,
 * the same URL is written into an HTML snippet for the WebView, and the WebView is hidden. Taps on
 * the details link call the listener with action 3 and the row's full JSON text.
 */
package org.beldefen.Features.houses.adapter;

import android.content.Context;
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

/**
 * HouseAdapter used to populate the houses list
 * @see android.widget.BaseAdapter
 */

public class HouseAdapter extends BaseAdapter {
    /**
     * Implemented by the fragment that owns the list; this adapter sends only action 3 together
     * with the row's JSON text.
     */
    public interface OnDetailsClickListener {
        public void onItemAction(int action, String item);
    }

    private LayoutInflater inflater;
    /**
     * Holds the list the fragment passed in; the fragment refills that list, and the rows change
     * only after notifyDataSetChanged.
     */
    private List<Label> items;
    private Context context;
    private OnDetailsClickListener listener;

    public HouseAdapter(Context context, List<Label> items, OnDetailsClickListener listener) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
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
        // The position is used as the ID, so IDs do not follow a house when the list is reloaded
        // in a different order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        final Label label = (Label) getItem(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.houses, null);

            holder.subtitle = (TextView) convertView.findViewById(R.id.sublabel);
            holder.name = (TextView) convertView.findViewById(R.id.label);
            holder.image = (ImageView) convertView.findViewById(R.id.img);
            holder.webImage = (WebView) convertView.findViewById(R.id.webimage);
            holder.details = (TextView) convertView.findViewById(R.id.viewdetails);

            // The holder is kept in the tag so a recycled row skips the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            // The JSON is parsed on every draw; if it is not valid, the error is only logged and
            // the recycled row keeps what it showed before.
            JSONObject jsonObject = new JSONObject(label.getText());

            holder.name.setText(jsonObject.optString("name"));
            holder.details.setText("View Details");

            if (jsonObject.has("images")) {
                if (!jsonObject.optString("images").equals("")) {
                    // The pipe is escaped because split takes a regex, e.g. "/a.jpg|/b.jpg" gives
                    // ["/a.jpg", "/b.jpg"].
                    String[] imageArray = jsonObject.optString("images").split("\\|");

                    holder.webImage.setVisibility(View.GONE);
                    holder.image.setVisibility(View.VISIBLE);

                    // Only the last image of the list is shown.
                    int last = imageArray.length - 1;

                    if (!imageArray[last].startsWith("https://media.example")) {
                        imageArray[last] = "https://media.example" + imageArray[last];
                    }

                    if (imageArray[last] != null) {
                        // fit scales the image to the ImageView's size, and the app logo stands in
                        // while it loads and if it fails.
                        Picasso.with(context).load(imageArray[last]).placeholder(R.drawable.logo).error(R.drawable.logo).fit().centerInside().into(holder.image);
                    }

                    // The picture is placed in a box 160 pixels high with a green background;
                    // anything taller is clipped.
                    String htmlText = "<html><body><div style='background:#0CA872;position:absolute;width:100%;height:160px; overflow:hidden;top:0;left:0;'><img src='" + imageArray[last] + "' style='position:absolute;width:100%;top:0;left:0;'/></div></body></html>";
                    holder.webImage.loadData(htmlText, "text/html", null);
                    holder.webImage.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
                }
            }
            // optString returns "" for a missing key too, so this covers houses with no images key
            // and those with an empty one.
            if (jsonObject.optString("images").equals("")) {
                // A recycled row drops the last house's picture for the layout's logo.
                Picasso.with(context).cancelRequest(holder.image);
                holder.image.setImageResource(R.drawable.logo);
            }
            holder.details.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // label is final so the listener gets this row's JSON even if the view is
                    // reused for another row later.
                    listener.onItemAction(3, label.getText());
                }
            });
        } catch (JSONException e) {
            Log.e("PropertyApp", "Error", e);
        }

        return convertView;

    }


    /**
     * Holds the views looked up once per inflated row and kept in its tag.
     */
    public static class ViewHolder {
        public WebView webImage;
        public TextView name;
        public TextView subtitle;
        public ImageView image;
        public TextView details;
    }

}
