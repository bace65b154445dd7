/*
 * Binds message records, each a Label holding a JSON object with title, message, timestamp and
 * reply, to recycled list rows. getView parses the record, fills the text views, and shows a reply
 * toggle only when a reply is present; the toggle's listener flips that row's reply text. The
 * holder lives in the view's tag, so each bind hides both reply views before deciding whether to
 * show the button.
 */
package org.beldefen.Features.messages.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.beldefen.Classes.Label;
import org.beldefen.R;

public class MessagesAdapter extends BaseAdapter {

    private List<Label> items;
    private Context context;
    private LayoutInflater inflater;
    private MessageListener listener;

    public MessagesAdapter(Context context, List<Label> items, MessageListener listener) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    /**
     * Declares no methods; the messages screen passes itself as this listener.
     */
    public interface MessageListener {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Label item = (Label)getItem(position);
        final MessageViewHolder viewHolder;
        // Inflation and view lookups happen only for a new row; recycled rows reuse the cached
        // holder.
        if(convertView == null) {
            viewHolder = new MessageViewHolder();
            convertView = inflater.inflate(R.layout.messagess, null);
            viewHolder.container = (LinearLayout) convertView.findViewById(R.id.container);
            viewHolder.title  = (TextView)convertView.findViewById(R.id.label);
            viewHolder.message = (TextView)convertView.findViewById(R.id.sublabel);
            viewHolder.timestamp = (TextView)convertView.findViewById(R.id.datetime);
            viewHolder.replyButton = (TextView) convertView.findViewById(R.id.reply);
            viewHolder.replyText = (TextView) convertView.findViewById(R.id.replymessage);
            convertView.setTag(viewHolder);
        } else {
            viewHolder  = (MessageViewHolder) convertView.getTag();
        }

        try {
            JSONObject obj = new JSONObject(item.getText());
            // getString throws on a missing key, so a record lacking one of the four fields stops
            // binding at that field, is logged, and leaves later views with the recycled row's
            // text.
            viewHolder.title.setText(obj.getString("title"));
            viewHolder.message.setText(obj.getString("message"));
            viewHolder.timestamp.setText(obj.getString("timestamp"));
            // Both reply views are hidden first so a recycled row never keeps the previous
            // record's reply.
            viewHolder.replyButton.setVisibility(View.GONE);
            viewHolder.replyText.setVisibility(View.GONE);
            // A reply counts as present only when its text is neither empty nor the literal
            // "null".
            if(!obj.getString("reply").equals("") && !obj.getString("reply").equals("null") && obj.getString("reply") != null){
                viewHolder.replyButton.setVisibility(View.VISIBLE);
                viewHolder.replyButton.setText("Show Reply");
                // The reply text is filled here but stays hidden until the button is clicked.
                viewHolder.replyText.setText(obj.getString("reply"));
            }

            // The listener closes over this row's holder, and each bind sets a new one in place of
            // the old.
            viewHolder.replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click flips this row's own reply, judged by whether it is shown, along
                    // with the button text.
                    if(viewHolder.replyText.getVisibility() != View.VISIBLE) {
                        viewHolder.replyButton.setText("Hide Reply");
                        viewHolder.replyText.setVisibility(View.VISIBLE);
                    }
                    else{
                        viewHolder.replyButton.setText("Show Reply");
                        viewHolder.replyText.setVisibility(View.GONE);
                    }
                }
            });

        } catch (JSONException e) {
            Log.e("LandApp","Error",e);
        }
        return convertView;
    }

    /**
     * Cached child views of one message row, filled once at inflation.
     */
    public static class MessageViewHolder {
        public LinearLayout container;
        public TextView timestamp;
        public TextView title;
        public TextView message;
        public TextView replyButton;
        public TextView replyText;
    }
}
