/*
 * Shows each ConnectionSettings in the list as a TextView holding its serverName, inflating the
 * list_item layout only when no recycled view is passed in.
 */
package com.lanronia.vclient;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public final class ItemAdapter extends ArrayAdapter {

  private Context context;
  private ArrayList items;

  public ItemAdapter(Context context, ArrayList items) {
    super(context, R.layout.list_item, items);
    this.context = context;
    this.items = items;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    // Recycled and inflated views are both cast straight to TextView, so the root of list_item
    // must be a TextView.
    TextView view = (TextView)convertView;
    if (view == null) {
      LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = (TextView) mInflater.inflate(R.layout.list_item, null);
    }
    view.setText(((ConnectionSettings)items.get(position)).serverName);
    return view;
  }
}
