/*
 * Stamps a reduced copy of the logo resource into the lower-right corner of a Base64 photo and
 * returns the result as Base64 JPEG. placeWatermark is the bridge entry point. It hands all work
 * to mark and turns any thrown exception into a promise rejection. mark decodes the logo and the
 * photo, makes an editable copy, scales it to a square, draws the logo and re-encodes.
 */
package com.cyreren.tmarkcn.modules.ImageModule;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.cyreren.tmarkcn.R;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class ImageModule extends ReactContextBaseJavaModule {

    public ImageModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * No constants are exposed to JavaScript, because the returned map is always empty.
     */
    @Override
    public Map<String, Object> getConstants() {

        final Map<String, Object> constants = new HashMap<>();

        return constants;
    }

    @ReactMethod
    public void placeWatermark(String imageData, Promise promise){
        try {
            String returnData = this.mark(imageData);
            promise.resolve(returnData);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }

    /**
     * BitmapFactory returns null for bytes it cannot decode, and the next call on that bitmap then
     * throws, so bad input ends as a rejection.
     */
    private String mark(String base64Data) throws Exception {
        Bitmap image = BitmapFactory.decodeResource(this.getReactApplicationContext().getResources(), R.drawable.logo);
        // The logo is cut to a quarter of each side, so 400x200 becomes 100x50.
        int resizedW = image.getWidth() / 4;
        int resizedH = image.getHeight() / 4;
        Bitmap resizedImage = Bitmap.createScaledBitmap(image, resizedW, resizedH, true);

        Bitmap bgImage = BitmapFactory.decodeResource(this.getReactApplicationContext().getResources(), R.drawable.share_bg);

        byte[] decodedString = Base64.decode(base64Data, Base64.DEFAULT);
        Bitmap photo = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        Bitmap.Config config = photo.getConfig();
        // getConfig can return null, and copy needs a concrete config, so ARGB_8888 is used in
        // that case.
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }

        Bitmap editablePhoto = photo.copy(config, true);

        // Both target sides use the photo's width, so the result is always square: a 1000x1500
        // photo becomes 1000x1000.
        Bitmap resizedBg = Bitmap.createScaledBitmap(editablePhoto, editablePhoto.getWidth(), editablePhoto.getWidth(), true);

        Canvas canvas = new Canvas(resizedBg);

        // This leaves a gap of a quarter of the logo's size from the right and bottom edges. A
        // 100x50 logo on a 1000 square lands at (875, 938).
        canvas.drawBitmap(resizedImage, resizedBg.getWidth() - resizedW - resizedW / 4, resizedBg.getHeight() - resizedH - resizedH/4, null);

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        resizedBg.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();

        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
        return encoded;
    }

    @Override
    public String getName() {
        return "ImageModule";
    }
}
