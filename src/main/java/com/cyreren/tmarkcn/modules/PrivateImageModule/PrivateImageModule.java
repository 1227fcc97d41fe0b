/*
 * Scales a Base64 image to a fixed square, places it at a fixed spot on an otherwise transparent
 * tall canvas, and returns the result as Base64 PNG. generatePrivateMaskImage wraps
 * privateImageWithBase64, which chains generateOverlayImage into encodeImageToB64, and any
 * exception rejects the promise. The output geometry comes only from the constants and never from
 * the input.
 */
package com.cyreren.tmarkcn.modules.PrivateImageModule;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Base64;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.ByteArrayOutputStream;

public class PrivateImageModule extends ReactContextBaseJavaModule {

    /**
     * Width and height of the output canvas in pixels.
     */
    private static final int OVERLAY_IMAGE_X = 728;
    private static final int OVERLAY_IMAGE_Y = 1680;

    /**
     * Side lengths the input is forced to regardless of its aspect ratio; they are cast to int
     * where used.
     */
    private static final float OVERLAY_IMAGE_RESIZE_X = 310;
    private static final float OVERLAY_IMAGE_RESIZE_Y = 310;

    /**
     * Top-left corner of the pasted square. With a side of 310 it covers x 302–612 and y 683–993,
     * well inside the 728x1680 canvas.
     */
    private static final float OVERLAY_IMAGE_DRAW_X = 302.0F;
    private static final float OVERLAY_IMAGE_DRAW_Y = 683.0F;

    public PrivateImageModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void generatePrivateMaskImage(String base64Image, Promise promise) {
        try {
            String returnData = this.privateImageWithBase64(base64Image);
            promise.resolve(returnData);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }

    private String privateImageWithBase64(String imageB64){
        return this.encodeImageToB64(this.generateOverlayImage(imageB64));
    }

    private Bitmap generateOverlayImage(String base64Image) {
        Bitmap image = this.decodeBase64Image(base64Image);
        image = Bitmap.createScaledBitmap(image,
                (int)OVERLAY_IMAGE_RESIZE_X , (int)OVERLAY_IMAGE_RESIZE_Y, false);
        // A freshly created ARGB_8888 bitmap starts fully transparent, so everything outside the
        // pasted square stays clear in the PNG.
        Bitmap newBG = Bitmap.createBitmap(OVERLAY_IMAGE_X, OVERLAY_IMAGE_Y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBG);
        canvas.drawBitmap(image, OVERLAY_IMAGE_DRAW_X, OVERLAY_IMAGE_DRAW_Y, null);
        return newBG;
    }
    private Bitmap decodeBase64Image(String base64){
        byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        return image;
    }

    private String encodeImageToB64(Bitmap image) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
        return encoded;
    }

    @Override
    public String getName() {
        return "PrivateImageModule";
    }
}
