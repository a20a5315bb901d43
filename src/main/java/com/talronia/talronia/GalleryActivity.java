/*
 * Shows every image in the device's media store as a grid of thumbnails with checkboxes, and
 * returns the images the user picks to whichever activity started it. queryMediaStore loads one
 * ImageInfo per cursor row into allImages in newest-first order, so a grid position, an allImages
 * index and a cursor row all refer to the same image. ImageAdapter keeps that cursor open to fetch
 * thumbnails while the grid scrolls, and onDestroy closes it. The tap handlers and the select,
 * deselect and done buttons all read and change the shared selectedImages list, which finishSelf
 * hands back as the activity result.
 */
package com.talronia.talronia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.talronia.talronia.data.ImageInfo;
import com.talronia.talronia.view.ButtonUtils;

import java.util.ArrayList;

import me.grantland.widget.AutofitHelper;

public class GalleryActivity extends Activity {

    /**
     * Extra key under which finishSelf stores the chosen ImageInfo list, so the calling activity
     * reads its result with this key.
     */
    public static final String TAG_SELECTED_PATHS = "selected.paths";
    private static final String TAG = GalleryActivity.class.getName();
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes; a selection larger than this triggers a warning when
     * not on Wi-Fi.
     */
    private static final long DATA_SIZE_THRESHOLD_BYTES = 50 * 1024 * 1024;
    private ImageAdapter imageAdapter;
    /**
     * Same order and length as the cursor rows, so getView can index it and move the cursor with
     * the same position.
     */
    private ArrayList<ImageInfo> allImages;
    /**
     * Membership is tested with contains and remove, so selection depends on ImageInfo's equals.
     */
    private ArrayList<ImageInfo> selectedImages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        initializeImageAdapter();

        TextView selectImagesText = (TextView)findViewById(R.id.selectImagesText);
        ButtonUtils.setTextAttributes(getAssets(), selectImagesText, true);
    }

    @Override
    protected void onDestroy() {
        // The adapter has held this cursor open since onCreate for thumbnail lookups.
        imageAdapter.mImageCursor.close();
        super.onDestroy();
    }

    private void initializeImageAdapter() {

        Cursor imageCursor = queryMediaStore();

        imageAdapter = new ImageAdapter(imageCursor);
        Crashlytics.log(Log.INFO, TAG, imageAdapter.getCount() + " images found in gallery");
        final GridView imageGrid = (GridView) findViewById(R.id.PhoneImageGrid);
        imageGrid.setAdapter(imageAdapter);

        final Button doneButton = (Button) findViewById(R.id.doneButton);
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sizes come from the SIZE column read in queryMediaStore; for example two 30 MB
                // images total 62,914,560 bytes, which is over the threshold.
                long totalSize = 0;
                for(ImageInfo ii : selectedImages) {
                    totalSize += ii.fileSize;
                }

                if (selectedImages.isEmpty()) {
                    Toast.makeText(getApplicationContext(), getString(R.string.no_images_selected), Toast.LENGTH_LONG).show();
                } else {
                    Crashlytics.log(Log.INFO, TAG, selectedImages.size() + " images selected of total size: " + totalSize + " bytes");

                    // Show only if images size > 50MB and not on Wi-Fi
                    if (totalSize > DATA_SIZE_THRESHOLD_BYTES && !isConnectedViaWifi()) {
                        // Builds the alert dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(GalleryActivity.this);
                        builder.setTitle(R.string.app_name)
                                .setMessage(getString(R.string.big_upload_warning))
                                .setIcon(R.drawable.ic_launcher)
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.continue_string),
                                                   new DialogInterface.OnClickListener() {
                                                       public void onClick(DialogInterface dialog, int id) {
                                                           finishSelf(selectedImages);
                                                       }
                                                   })
                                .setNegativeButton(getString(R.string.cancel_string), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        finishSelf(selectedImages);
                    }
                }
            }
        });
        ButtonUtils.addClickEffect(doneButton);

        final Button selectAllButton = (Button) findViewById(R.id.selectAllButton);
        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Redraw is needed only if the list changed, so visible checkboxes reflect the new
                // selection.
                boolean anythingAdded = false;

                for(ImageInfo current : allImages) {
                    // The contains check keeps an image from being added twice; ArrayList.add
                    // always returns true, so the flag is set for every newly added image.
                    if(!selectedImages.contains(current) && selectedImages.add(current)) {
                        anythingAdded = true;
                    }
                }

                if(anythingAdded) {
                    // Forces getView to run again for visible cells, which resets each checkbox
                    // from selectedImages.
                    imageGrid.invalidateViews();
                }
            }
        });
        // Lets the button text shrink down to 8 sp to fit its width.
        AutofitHelper afHelper = AutofitHelper.create(selectAllButton);
        afHelper.setEnabled(true);
        afHelper.setMinTextSize(8.0f);
        ButtonUtils.addClickEffect(selectAllButton);
        ButtonUtils.setTextAttributes(getAssets(), selectAllButton, false);

        final Button deselectAllButton = (Button) findViewById(R.id.deselectAllButton);
        deselectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the redraw when nothing is selected.
                if(!selectedImages.isEmpty()) {
                    selectedImages.clear();
                    imageGrid.invalidateViews();
                }
            }
        });
        afHelper = AutofitHelper.create(deselectAllButton);
        afHelper.setEnabled(true);
        afHelper.setMinTextSize(8.0f);
        ButtonUtils.addClickEffect(deselectAllButton);
        ButtonUtils.setTextAttributes(getAssets(), deselectAllButton, false);
    }

    /**
     * Hands the list over as a parcelable extra, so ImageInfo must be Parcelable; RESULT_OK plus
     * finish returns control to the caller.
     */
    private void finishSelf(ArrayList<ImageInfo> selectImagePaths) {
        Intent resultData = new Intent();
        resultData.putParcelableArrayListExtra(TAG_SELECTED_PATHS, selectImagePaths);
        setResult(RESULT_OK, resultData);
        finish();
    }

    private Cursor queryMediaStore() {
        // All columns are requested because rows are later read for DATA, MIME_TYPE, SIZE, WIDTH,
        // HEIGHT and _ID.
        final String[] projection = {"*"};
        // Create the cursor pointing to the SDCard
        Cursor imageCursor = getApplicationContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                                                                               null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");

        // Every row is copied into allImages up front; selectedImages starts empty with room for
        // all of them.
        int imageCount = imageCursor.getCount();
        allImages = new ArrayList<ImageInfo>(imageCount);
        selectedImages = new ArrayList<ImageInfo>(imageCount);
        for (int i = 0; i < imageCount; i++) {
            imageCursor.moveToPosition(i);
            ImageInfo ii = new ImageInfo();
            ii.localPath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            ii.mimeType = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE));
            ii.fileSize = imageCursor.getLong(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE));
            ii.width = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH));
            ii.height =  imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT));
            allImages.add(ii);
        }
        return imageCursor;
    }


    /**
     * Binds grid cells to allImages by position, reading each thumbnail from the media store
     * through the shared cursor.
     */
    public class ImageAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Cursor mImageCursor;

        public ImageAdapter(Cursor imageCursor) {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mImageCursor = imageCursor;
        }

        public int getCount() {
            // Counts from allImages, which has one entry per cursor row, so positions stay valid
            // for moveToPosition.
            return allImages.size();
        }

        public Object getItem(int position) {
            // Returns the position itself; callers must look up allImages themselves.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Cells are recycled; a new cell is inflated only when none is offered, and its child
            // views are cached in a ViewHolder tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.gallery_item, null);
                holder.imageview = (ImageView) convertView.findViewById(R.id.thumbImage);
                holder.checkbox = (CheckBox) convertView.findViewById(R.id.itemCheckBox);

                /* Android 4.1 check box spacing hack */
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    // On API 16 and below the checkbox gets extra left and right padding.
                    holder.checkbox.setPadding(10, 0, 22, 0);
                }
                /* End of hack */

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final ImageInfo imageInfo = allImages.get(position);
            // Positions the shared cursor on this cell's row to read its _ID and file path; the
            // thumbnail is loaded synchronously on each bind.
            mImageCursor.moveToPosition(position);
            int id = mImageCursor.getInt(mImageCursor.getColumnIndex(MediaStore.Images.Media._ID));
            Bitmap image = MediaStore.Images.Thumbnails.getThumbnail(getApplicationContext().getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);

            final String localPath = mImageCursor.getString(mImageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
            holder.checkbox.setId(position);
            holder.imageview.setId(position);
            // Listeners are attached anew on every bind because a recycled cell may now show a
            // different image; each closes over this bind's imageInfo.
            holder.checkbox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checked state is set from the list membership rather than from the
                    // checkbox's own toggle, keeping the two in step.
                    CheckBox cb = (CheckBox) v;
                    if (selectedImages.contains(imageInfo)) {
                        cb.setChecked(false);
                        selectedImages.remove(imageInfo);
                    } else {
                        cb.setChecked(true);
                        selectedImages.add(imageInfo);
                    }
                }
            });
            final ViewHolder rowHolder = holder;
            // Tapping the thumbnail toggles selection the same way as tapping the checkbox,
            // updating this cell's checkbox through rowHolder.
            holder.imageview.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedImages.contains(imageInfo)) {
                        rowHolder.checkbox.setChecked(false);
                        selectedImages.remove(imageInfo);
                    } else {
                        rowHolder.checkbox.setChecked(true);
                        selectedImages.add(imageInfo);
                    }
                }
            });
            holder.imageview.setLongClickable(true);
            // A long press opens the image file in an external viewer; returning true consumes the
            // event so the tap handler does not also toggle selection.
            holder.imageview.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse("file://" + localPath), "image/*");
                    startActivity(intent);
                    return true;
                }
            });
            holder.imageview.setImageBitmap(image);
            // Sets the checkbox from the selection list on every bind so a recycled cell never
            // shows the previous image's state.
            holder.checkbox.setChecked(selectedImages.contains(imageInfo));
            holder.id = position;
            return convertView;
        }
    }

    /**
     * Cached child views of one grid cell, stored as the cell's tag to skip findViewById on reuse.
     */
    class ViewHolder {
        ImageView imageview;
        CheckBox checkbox;
        /**
         * Records the position last bound to this cell.
         */
        int id;
    }

    private boolean isConnectedViaWifi() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // getNetworkInfo may return null, for example on devices without Wi-Fi, which is treated
        // as not connected.
        return mWifi != null && mWifi.isConnected();
    }
}
