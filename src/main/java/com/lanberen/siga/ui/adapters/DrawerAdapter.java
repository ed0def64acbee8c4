/*
 * Builds navigation drawer rows, each with a title from the given array in OpenSans and a glyph in
 * an icon font. The glyph comes from a string resource chosen by row position, so the order of the
 * titles must match the switch in getImage.
 */
package com.lanberen.siga.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanberen.siga.R;
import com.lanberen.siga.util.FontManager;

public class DrawerAdapter extends ArrayAdapter<String> {

    private String[] titles;
    private Context context;
    private Typeface iconTypeFace;
    private Typeface typeface;

    public DrawerAdapter(String[] objects, Context context) {
        super(context, R.layout.listitem_drawer, objects);
        this.titles = objects;
        this.context = context;
        // Both typefaces are fetched from FontManager once, here, and reused by every row.
        typeface = FontManager.getTypeface(context, "fonts/OpenSans-Regular.ttf");
        iconTypeFace = FontManager.getTypeface(context, "fonts/fontawesome-webfont.ttf");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.listitem_drawer_icon, parent, false);
        TextView title = rowView.findViewById(R.id.title);
        title.setText(titles[position]);
        title.setTypeface(typeface);
        title.setTextColor(0xff2b3d61);
        TextView icon = rowView.findViewById(R.id.icon);
        FontManager.markAsIconContainer(icon, iconTypeFace);
        Integer image = getImage(position);
        if (image != null) {
            // image is an Integer, so Java unboxes it and calls setText(int); the icon text is the
            // string resource with that id, not the number itself.
            icon.setText(image);
        }

        return rowView;

    }

    /**
     * Positions 0 to 8 each map to one glyph; any other position logs a message and returns null,
     * which leaves the icon empty.
     */
    private Integer getImage(int index) {

        switch (index) {
            case 0:
                return R.string.fa_icon_emergency;
            case 1:
                return R.string.fa_icon_comments_o;
            case 2:
                return R.string.fa_icon_globe;
            case 3:
                return R.string.fa_icon_road;
            case 4:
                return R.string.fa_icon_cubes;
            case 5:
                return R.string.fa_icon_inbox;
            case 6:
                return R.string.fa_icon_denoucement;
            case 7:
                return R.string.fa_icon_cog;
            case 8:
                return R.string.fa_icon_sign_out;
            default:
                Log.d("DrawerAdapter:", "Error: icon not fount");
                return null;
        }
    }
}
