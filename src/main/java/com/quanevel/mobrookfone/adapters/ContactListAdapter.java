/*
 * Feeds a ListView of contacts, showing each contact's number and phone label next to a fixed
 * outgoing-call icon. Inflated rows keep a ContactItemHolder in their tag, so reused views skip
 * the findViewById lookups.
 */
package com.quanevel.mobrookfone.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanevel.merragold.R;
import com.quanevel.mobrookfone.data.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends BaseAdapter {
	private List<Contact> contacts = new ArrayList<>();
	private LayoutInflater inflater;
	private Context context;
	
	public ContactListAdapter(Context context, List<Contact> contacts) {
		this.context = context;
		this.contacts = contacts;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return contacts.size();
	}
	
	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The row ID is the position itself, so IDs stay stable only while the list order does.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactItemHolder holder;
		Contact contact = contacts.get(position);
		// A new row is inflated and its holder cached in the tag; a reused row takes its holder
		// back from the tag.
		if (convertView == null) {
			holder = new ContactItemHolder();
			
			// With a null root, the layout_* attributes on the layout's root element are not
			// applied.
			convertView = inflater.inflate(R.layout.calllogview_listitem_layout, null);
			holder.timeText = (TextView) convertView.findViewById(R.id.timetextView);
			holder.contactText = (TextView) convertView.findViewById(R.id.contacttextView);
			holder.arrowImage = (ImageView) convertView.findViewById(R.id.arrowImageView);
			convertView.setTag(holder);
		}
		else {
			holder = (ContactItemHolder) convertView.getTag();
		}

		holder.arrowImage.setImageResource(R.drawable.ic_call_outgo);
		// Despite its name, timeText carries the number, and contactText carries the phone label.
		holder.timeText.setText(contact.getNumber());
		holder.contactText.setText(contact.getPhoneLabel());
		return convertView;
	}
	
	public static class ContactItemHolder {
		private ImageView arrowImage;
		public TextView timeText;
		public TextView contactText;
	}
}
