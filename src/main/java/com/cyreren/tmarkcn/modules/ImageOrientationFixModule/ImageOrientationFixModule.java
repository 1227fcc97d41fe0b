/*
 * Turns landscape images upright by rotating them a quarter turn and leaves all other images
 * alone. fixOrientation decodes the Base64 input and compares width with height. Only when the
 * image is wider than tall does it rotate the image and re-encode it as PNG. Otherwise it resolves
 * with the caller's own string. Any exception, including one from decoding, rejects the promise.
 */
package com.cyreren.tmarkcn.modules.ImageOrientationFixModule;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.ByteArrayOutputStream;

public class ImageOrientationFixModule extends ReactContextBaseJavaModule {

    public ImageOrientationFixModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void fixOrientation(String imageData, Promise promise){
        Log.d("test", "Hello world");

        try {
            Bitmap initialImage = this.decodeBase64Image(imageData);
            String finalImage;

            // Square and portrait images skip this branch. A 1200x800 image comes out 800x1200.
            if (initialImage.getWidth() > initialImage.getHeight()) {
                Bitmap rotatedImage = this.rotateImage(90, initialImage);
                finalImage = this.encodeImageToB64(rotatedImage);
            }else {
                // The input string is returned as it came, so its original format is kept rather
                // than converted to PNG.
                finalImage = imageData;
            }
            promise.resolve(finalImage);
            
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }

    private Bitmap rotateImage(float degrees, Bitmap initialImage) {
        Matrix matrix = new Matrix();
        // On Android's downward y axis a positive angle turns the image clockwise.
        matrix.postRotate(degrees);

        Bitmap rotatedImage = Bitmap.createBitmap(initialImage, 0, 0,
                initialImage.getWidth(), initialImage.getHeight(), matrix,
                false);

        return rotatedImage;
    }

    private Bitmap decodeBase64Image(String base64){
        byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    private String encodeImageToB64(Bitmap image) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect here.
        image.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();
        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
        return encoded;
    }

    @Override
    public String getName() {
        return "ImageOrientationFixModule";
    }
}
