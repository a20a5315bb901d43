/*
 * Makes test inputs for ImageScrollerActivity: write turns width and height pairs into blank RGB
 * PNG files with matching ImageInfo entries, and scrollerIntent puts that list and a session id
 * into the activity's start intent.
 */
package com.talronia.talronia;

import android.content.Context;
import android.content.Intent;

import com.talronia.talronia.data.ImageInfo;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** Test images written as real PNG files, and the intent that hands them to ImageScrollerActivity. */
final class TestImages {

    /**
     * The sizes are read in pairs; 40,30,30,40 writes image0.png at 40×30 and image1.png at 30×40.
     * An odd count throws on the unpaired width, and writing into the same folder again overwrites
     * the files.
     */
    static ArrayList<ImageInfo> write(File dir, int... sizes) throws IOException {
        ArrayList<ImageInfo> images = new ArrayList<ImageInfo>();
        for (int i = 0; i < sizes.length; i += 2) {
            File file = new File(dir, "image" + i / 2 + ".png");
            ImageIO.write(new BufferedImage(sizes[i], sizes[i + 1], BufferedImage.TYPE_INT_RGB), "png", file);
            ImageInfo info = new ImageInfo();
            info.localPath = file.getAbsolutePath();
            info.mimeType = "image/png";
            info.fileSize = file.length();
            info.width = sizes[i];
            info.height = sizes[i + 1];
            images.add(info);
        }
        return images;
    }

    static Intent scrollerIntent(Context context, String sessionId, ArrayList<ImageInfo> images) {
        return new Intent(context, ImageScrollerActivity.class)
                .putExtra(ImageScrollerActivity.TAG_SESSION_ID, sessionId)
                .putParcelableArrayListExtra(ImageScrollerActivity.TAG_SELECTED_PATHS, images);
    }
}
