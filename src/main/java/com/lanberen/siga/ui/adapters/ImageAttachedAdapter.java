/*
 * Shows a list of attached image files by path, each as a thumbnail that opens full screen when
 * tapped. Rows at or past a minimum count can also be deleted after a confirmation. The adapter
 * owns the path list and that minimum count, and the view holder uses each row's position to
 * decide whether its delete button shows. Adding appends a path and announces one inserted row,
 * while deleting removes by index and then refreshes every row.
 */
package com.lanberen.siga.ui.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanberen.siga.R;
import com.lanberen.siga.util.ImageUtil;

import java.util.List;

public class ImageAttachedAdapter extends RecyclerView.Adapter<ImageAttachedViewHolder> {

    /**
     * Public and changed in place by addPath and by deletion, so callers reading it see the
     * current attachments.
     */
    public List<String> imagesPaths;
    private Context context;
    /**
     * Rows at indices below this value hide their delete button; see
     * ImageAttachedViewHolder.setItem.
     */
    private int minNumPhotos;

    public ImageAttachedAdapter(Context context, List<String> imagesPaths, int minNumPhotos) {
        this.imagesPaths = imagesPaths;
        this.context = context;
        this.minNumPhotos = minNumPhotos;
    }

    public void addPath(String path) {
        imagesPaths.add(path);
        // A new path always lands at the end, so its index is size minus one; for example, a third
        // path is announced at index 2.
        notifyItemInserted(imagesPaths.size() - 1);
    }

    @Override
    public ImageAttachedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_image_attached, parent, false);
        return new ImageAttachedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageAttachedViewHolder holder, final int position) {
        holder.setItem(imagesPaths.get(position), position, minNumPhotos);
        // Both lambdas capture the position from bind time, and the full refresh after a deletion
        // rebinds every row so these captured values match the list again.
        holder.deletePhoto.setOnClickListener(view -> showDialogDeletePhoto(position));
        holder.image.setOnClickListener(view -> openImage(imagesPaths.get(position)));
    }

    private void openImage(String path) {
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_image_expanded);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        ImageView imageFull = dialog.findViewById(R.id.image);
        ImageView close = dialog.findViewById(R.id.close);

        // Reads the file through the same compression helper the thumbnail uses, then decodes
        // those bytes into the bitmap shown.
        byte[] bytesFullSize = ImageUtil.imageToBytesCompressed(path);
        Bitmap photoFull = ImageUtil.toBitmap(bytesFullSize);

        imageFull.setImageBitmap(photoFull);

        close.setOnClickListener(view -> dialog.dismiss());

        dialog.show();
    }

    private void showDialogDeletePhoto(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppTheme_MaterialDialogTheme);
        builder.setMessage(context.getString(R.string.delivery_message_remove_image));
        builder.setPositiveButton(R.string.delivery_button_remove_image, (dialogInterface, i) -> {
            // Removes by index, announces the removal for its animation, then refreshes all rows
            // so each remaining row recomputes its captured position and delete visibility. For
            // example, with minNumPhotos 1 and four photos, removing index 2 makes the old index 3
            // rebind as index 2.
            imagesPaths.remove(position);
            notifyItemRemoved(position);
            notifyDataSetChanged();
        });
        builder.setNegativeButton(R.string.text_button_cancel, (dialogInterface, i) -> dialogInterface.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (imagesPaths != null)
            return imagesPaths.size();
        return 0;
    }
}
