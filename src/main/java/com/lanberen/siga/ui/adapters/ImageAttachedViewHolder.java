/*
 * Holds one attached-image row and fills it. The delete button shows only when the row's index is
 * at least minNumPhotos, and the image is decoded from the compressed bytes of the file at the
 * given path.
 */
package com.lanberen.siga.ui.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanberen.siga.R;
import com.lanberen.siga.util.ImageUtil;

public class ImageAttachedViewHolder extends RecyclerView.ViewHolder {
    ImageView image;
    ImageView deletePhoto;

    public ImageAttachedViewHolder(View itemView) {
        super(itemView);
        image = itemView.findViewById(R.id.image);
        deletePhoto = itemView.findViewById(R.id.delete_photo);
    }

    public void setItem(String path, int position, int minNumPhotos) {
        // Same as position >= minNumPhotos. With minNumPhotos 2, indices 0 and 1 hide delete and
        // index 2 shows it; with 0, every row shows it.
        if (position > minNumPhotos - 1) {
            deletePhoto.setVisibility(View.VISIBLE);
        } else {
            deletePhoto.setVisibility(View.GONE);
        }

        byte[] bytesCompressed = ImageUtil.imageToBytesCompressed(path);
        Bitmap photoCompressed = BitmapFactory.decodeByteArray(bytesCompressed, 0,
                bytesCompressed.length);

        image.setImageBitmap(photoCompressed);
    }
}
