/*
 * Drives a denouncement form screen: it loads categories, opens date and hour pickers set to now,
 * prepares a camera image file and submits a denouncement. Submission is one RxJava chain. It
 * copies the last device location onto the denouncement, stores it through
 * ReactiveDenouncementDao, then posts the stored copy with image attachments to the API. Work
 * subscribes on the io scheduler and results arrive on the main thread. Each request is wrapped by
 * a view dialog that is shown first and dismissed on every outcome.
 */
package com.lanberen.siga.presenter;

import android.content.Context;
import android.os.Environment;

import com.lanberen.siga.R;
import com.lanberen.siga.api.UtilsApi;
import com.lanberen.siga.async.LocationService;
import com.lanberen.siga.interfaces.DenouncementContract;
import com.lanberen.siga.model.Denouncement;
import com.lanberen.siga.model.DenouncementCategory;
import com.lanberen.siga.persistance.dao.ReactiveDenouncementDao;
import com.lanberen.siga.service.UserService;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class DenouncementPresenter implements DenouncementContract.UserActionsListener {

    private DenouncementContract.DenouncementView denouncementView;
    /**
     * Filled by the categories request in onNext and handed to the view only in onComplete; it
     * starts empty, so the view gets an empty list if the stream completes without emitting.
     */
    private List<DenouncementCategory> categories = new ArrayList<>();

    public DenouncementPresenter(DenouncementContract.DenouncementView denouncementView) {
        this.denouncementView = denouncementView;
    }

    @Override
    public void registerDenouncement(final Context context, final Denouncement denouncement, List<String> imagePaths) {
        denouncementView.showCreateDenouncementDialog();

        List<MultipartBody.Part> attachments = new ArrayList<>();

        // One multipart part per image path, each under the form field "attachment" with the path
        // as its file name. An empty path list yields no parts and the upload still runs.
        for (int i = 0; i < imagePaths.size(); i++) {
            File file = new File(imagePaths.get(i));
            attachments.add(MultipartBody.Part.createFormData("attachment", imagePaths.get(i), RequestBody.create(MediaType.parse("image/*"), file)));
        }

        // Coordinates are set before storing, so the stored copy and the uploaded copy both carry
        // them. The same mutated denouncement object flows on through the chain.
        new LocationService(context).getLastLocationV2().map(location -> {
            denouncement.setLatitude(location.getLatitude());
            denouncement.setLongitude(location.getLongitude());
            return denouncement;
        }).flatMap(locatedDenouncement -> {
            return ReactiveDenouncementDao.createDenouncement(locatedDenouncement.getId(), locatedDenouncement, context);
        }).flatMap(storedDenouncement -> {
            // Runs only after the local store emits. The stored denouncement's id goes as a string
            // argument, together with the saved user token and the attachment parts built above.
            return UtilsApi.getDenouncementAPIService(context).createDenouncement(storedDenouncement.getId().toString(), UserService.getToken(context), storedDenouncement, attachments);
        }).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Observer<Denouncement>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Denouncement value) {
                // Success closes the screen as soon as the API emits the created denouncement.
                denouncementView.dismissCreateDenouncementDialog();
                denouncementView.closeActivity();
            }

            @Override
            public void onError(Throwable e) {
                // Any failure in the chain lands here, whether it comes from location, the local
                // store or the upload. The message is shown and the screen is closed anyway.
                denouncementView.dismissCreateDenouncementDialog();
                denouncementView.showErrorMessage(context.getString(R.string.dialog_denouncement_message_error));
                denouncementView.closeActivity();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void getDenouncementCategories(final Context context) {
        denouncementView.showGetDenouncementCategoriesDialog();

        UtilsApi.getDenouncementAPIService(context).requestDenouncementCategories(UserService.getToken(context)).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new Observer<List<DenouncementCategory>>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(List<DenouncementCategory> value) {
                // Replaces the list rather than appending to it, so the last emitted list is the
                // one shown.
                categories = value;
            }

            @Override
            public void onError(Throwable e) {
                denouncementView.dismissGetDenouncementCategoriesDialog();
                denouncementView.showErrorMessage(context.getString(R.string.dialog_denouncement_categories_message_error));
                denouncementView.closeActivity();
            }

            @Override
            public void onComplete() {
                denouncementView.dismissGetDenouncementCategoriesDialog();
                denouncementView.showDenouncementCategories(categories);
            }
        });
    }

    @Override
    public void onClickHour() {
        Calendar date = Calendar.getInstance();
        denouncementView.showHourDialog(date);
    }

    @Override
    public void onClickDate() {
        Calendar date = Calendar.getInstance();
        denouncementView.showDateDialog(date);
    }

    @Override
    public void pickImage(Context context) {
        // When the view reports no camera permission, no file is created and no picker is shown.
        if(denouncementView.checkCameraPermission()) {
            File imageFile = null;
            // If file creation throws, the exception is dropped and the view receives a null file.
            try {
                imageFile = createImageFile(context);
            } catch (IOException e) {
            }
            denouncementView.showSelectImageView(imageFile);
        }
    }

    private File createImageFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile puts a unique part between prefix and suffix, so two calls in the same
        // second still get distinct, initially empty files.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }
}
