/*
 * Lists denouncement categories by name. The count, the items and the rows all come from its own
 * categories field instead of the list handed to ArrayAdapter.
 */
package com.lanberen.siga.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanberen.siga.R;
import com.lanberen.siga.model.DenouncementCategory;

import java.util.ArrayList;
import java.util.List;

public class DenouncementCategoryAdapter extends ArrayAdapter<DenouncementCategory> {

    private List<DenouncementCategory> categories = new ArrayList<>();
    private LayoutInflater inflater;

    public DenouncementCategoryAdapter(Activity context, int resource, List<DenouncementCategory> objects) {
        // Count and items come from categories, so lists given to updateList and setCategories
        // replace the one passed to super.
        super(context, resource, 0, objects);
        // The Activity's inflater is kept and reused for every row.
        inflater = context.getLayoutInflater();
        this.categories = objects;
    }

    public void updateList(List<DenouncementCategory> list) {
        // Replaces the list by reference and redraws; setCategories replaces it without redrawing.
        this.categories = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public DenouncementCategory getItem(int position) {
        return categories.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call, and convertView is not reused.
        View v = inflater.inflate(R.layout.listitem_denouncement_category, parent, false);

        TextView categoryName = v.findViewById(R.id.tv_name);
        categoryName.setText(categories.get(position).getName());


        return v;
    }

    public void setCategories(List<DenouncementCategory> list) {
        // The change takes effect on the next redraw, since nothing is notified here.
        this.categories = list;
    }
}
