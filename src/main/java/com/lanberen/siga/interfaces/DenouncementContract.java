package com.lanberen.siga.interfaces;

import android.content.Context;

import com.lanberen.siga.model.Denouncement;
import com.lanberen.siga.model.DenouncementCategory;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/**
 * The denouncement screen (DenouncementView) and its presenter (UserActionsListener).
 */
public interface DenouncementContract {

    interface UserActionsListener {

        /**
         * Stamps the denouncement with the last location, stores it and posts it with the images
         * at imagePaths.
         */
        void registerDenouncement(Context context, Denouncement denouncement, List<String> imagePaths);

        void getDenouncementCategories(Context context);

        void onClickHour();

        void onClickDate();

        void pickImage(Context context);
    }

    interface DenouncementView {

        void showDenouncementCategories(List<DenouncementCategory> categories);

        void showErrorMessage(String message);

        void showCreateDenouncementDialog();

        void showGetDenouncementCategoriesDialog();

        void dismissGetDenouncementCategoriesDialog();

        void dismissCreateDenouncementDialog();

        /**
         * True when the camera may be used.
         */
        boolean checkCameraPermission();

        /**
         * Lets the user take or choose an image; a camera photo goes to imageFile.
         */
        void showSelectImageView(File imageFile);

        void showDateDialog(Calendar calendar);

        void showHourDialog(Calendar calendar);

        void closeActivity();
    }
}
