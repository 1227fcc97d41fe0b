/*
 * Composites two Base64 images into one PNG, with the first image placed at a caller-given offset
 * underneath the second. overlayImage forwards to generateOverlayImage and rejects the promise on
 * any exception. The output takes the second image's size, so that image works as a frame whose
 * transparent areas show the first.
 */
package com.cyreren.tmarkcn.modules.ImageOverlayModule;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.ByteArrayOutputStream;

public class ImageOverlayModule extends ReactContextBaseJavaModule {

    public ImageOverlayModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void overlayImage(String base64Image1, int x, int y, String base64Image2, Promise promise) {
        try {
            String returnData = this.generateOverlayImage(base64Image1, x, y,base64Image2);
            promise.resolve(returnData);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }

    private String generateOverlayImage(String base64Image1, int x, int y, String base64Image2) {
        Bitmap image1 = this.decodeBase64Image(base64Image1);
        Bitmap image2 = this.decodeBase64Image(base64Image2);
        // The canvas matches image2, so any part of image1 beyond it is clipped. For example, a
        // 300x300 image1 at (400, 0) on a 500x500 image2 shows only its left 100 columns.
        Bitmap newBG = Bitmap.createBitmap(image2.getWidth(), image2.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBG);
        // Drawing order matters: image1 goes first so that image2 covers it wherever image2 is
        // opaque.
        canvas.drawBitmap(image1, x, y, null);
        canvas.drawBitmap(image2, 0f, 0f, null);
        String finalImageEncoded = encodeImageToB64(newBG);
        return finalImageEncoded;
    }
    private Bitmap decodeBase64Image(String base64){
        byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return image;
    }

    private String encodeImageToB64(Bitmap image) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG keeps the alpha channel of the ARGB_8888 canvas.
        image.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
        return encoded;
    }

    @Override
    public String getName() {
        return "ImageOverlayModule";
    }
}
