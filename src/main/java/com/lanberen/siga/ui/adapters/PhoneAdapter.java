/*
 * Shows an editable list of phone number strings, each with a delete icon that asks for
 * confirmation before removing the entry. Numbers are appended through addPhone and removed
 * through removePhone. Both methods change the list passed to the constructor and announce a
 * single-row change rather than refreshing the whole list.
 */
package com.lanberen.siga.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lanberen.siga.R;

import java.util.List;

public class PhoneAdapter extends RecyclerView.Adapter<PhoneAdapter.PhoneViewHolder> {

    private Context context;
    private List<String> phones;

    public PhoneAdapter(Context context, List<String> phones) {
        this.context = context;
        this.phones = phones;
    }

    @Override
    public PhoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.listitem_phone, parent, false);
        return new PhoneViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PhoneViewHolder holder, final int position) {
        holder.tvPhone.setText(phones.get(position));
        // The index comes from the holder when the icon is tapped; the position parameter is not
        // used here.
        holder.ivDelete.setOnClickListener(view -> showDialogDeletePhone(holder.getAdapterPosition()));
    }

    private void showDialogDeletePhone(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.dialog_delete_phone_message);
        // The position is fixed when the dialog opens and is passed to removePhone only if the
        // user confirms.
        builder.setPositiveButton(R.string.text_positive_delete_phone,
                (dialogInterface, i) -> removePhone(position));
        builder.setNegativeButton(R.string.text_button_cancel,
                (dialogInterface, i) -> {
                });
        builder.show();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        if (phones != null) {
            return phones.size();
        }
        return 0;
    }

    public void addPhone(String phone) {
        phones.add(phone);
        // An appended entry lands at the last index; for example, index 3 after three existing
        // numbers.
        notifyItemInserted(phones.size() - 1);
    }

    /**
     * Removes the first string equal to the one at position. With duplicate numbers, that is the
     * earliest occurrence. Only position is announced; rows below are not rebound, so their delete
     * reads the row's current position when tapped.
     */
    public void removePhone(int position) {
        phones.remove(phones.get(position));
        notifyItemRemoved(position);
    }

    /**
     * Inner, non-static holder that caches the number text and delete icon of one row.
     */
    class PhoneViewHolder extends RecyclerView.ViewHolder {

        private TextView tvPhone;
        private ImageView ivDelete;

        public PhoneViewHolder(View itemView) {
            super(itemView);
            tvPhone = itemView.findViewById(R.id.phone);
            ivDelete = itemView.findViewById(R.id.iv_delete);
        }
    }
}
