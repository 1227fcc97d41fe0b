/*
 * Builds a share card from four layers. A background chosen by locale is scaled to 628x1200, and a
 * product photo fills its top band. Below that, up to six text entries are drawn in a column on
 * the right, each marked with a small icon, and the card is encoded as Base64 JPEG.
 * generateShareImage calls createShareImage and rejects the promise on any exception. The map's
 * values are drawn top to bottom in descending string order of their keys. Icons and text share
 * the itemHeights offsets, so each label starts level with its icon.
 */
package com.cyreren.tmarkcn.modules.ShareImageBuilderModule;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.cyreren.tmarkcn.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ShareImageBuilderModule extends ReactContextBaseJavaModule {

    public ShareImageBuilderModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void generateShareImage(String productImage, ReadableMap arrayData, String locale, boolean centerProductPhoto, Promise promise) {
        try {
            String returnData = this.createShareImage(productImage, arrayData, locale, centerProductPhoto);
            promise.resolve(returnData);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }

    public  String createShareImage(String productImage, ReadableMap arrayData, String locale, boolean centerProductPhoto) {
        // The entry count sets how many rows are drawn. More than six would overrun itemHeights
        // and throw, which rejects the promise.
        int valuesCount = arrayData.toHashMap().keySet().size();

        String[] keys = arrayData.toHashMap().keySet().toArray(new String[0]);
        List<String> keyList = new ArrayList<String>(Arrays.asList(keys));
        Collections.sort(keyList);
        // Sorting and then reversing gives descending string order. Keys "a", "c", "b" become c,
        // b, a, and "9" comes before "10".
        Collections.reverse(keyList);

        List<String> valuesList = new ArrayList<>();

        for (int i = 0 ; i < keyList.size(); i++) {
            String key = keyList.get(i);
            Log.d("key", "" + key);
            // A null value throws here and rejects the promise.
            String value = arrayData.toHashMap().get(key).toString();
            valuesList.add(value);
        }

        String[] textArray = valuesList.toArray(new String[0]);
        Log.d("textArray", ""+ textArray);

        Bitmap bgImage = loadBackgroundForLocale(locale);
        bgImage = Bitmap.createScaledBitmap(bgImage, 628, 1200, true);
        // These are the gaps between rows. The first runs from the top edge to just below the
        // 631-pixel photo band, giving running totals of 637, 735, 833, 932, 1030 and 1129.
        int[] itemHeights = {637, 98, 98, 99,  98, 99};

        Bitmap pointIcon = BitmapFactory.decodeResource(this.getReactApplicationContext().getResources(), R.drawable.tmark_share_point);
        pointIcon = Bitmap.createScaledBitmap(pointIcon, 10, 10, true);

        Typeface avenirTypeface = Typeface.createFromAsset(
                this.getReactApplicationContext().getAssets(),
                "fonts/avenir.otf"
        );

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(12);
        paint.setAntiAlias(true);
        paint.setTypeface(avenirTypeface);

        Canvas canvas = new Canvas(bgImage);
        if(centerProductPhoto){
            Bitmap product = this.resizeProductPhoto(productImage);
            // The 400x400 photo is centred in the band at ((628-400)/2, (631-400)/2) = (114, 115).
            // Using the width for the vertical offset works because the photo is square.
            canvas.drawBitmap(product, (bgImage.getWidth() - product.getWidth()) / 2,
                    (631 - product.getWidth()) / 2, null);
        }else{
            Bitmap product = this.decodeBase64Image(productImage);
            // Otherwise the photo is stretched to the full width and the 631-pixel band, ignoring
            // its aspect ratio.
            product = Bitmap.createScaledBitmap(product, bgImage.getWidth(), 631, true);
            canvas.drawBitmap(product, 0f, 0f, null);
        }

        int y = 0;
        for(int i = 0; i < valuesCount; i++) {
            // A running sum puts icon i at x 475 and at a y equal to the sum of the first i+1
            // heights.
            y+= itemHeights[i];
            canvas.drawBitmap(pointIcon, 475, y, null);
        }

        Log.d("IMG", ""+valuesCount);
        // Moves the origin to the text column, 22 pixels right of the icons.
        canvas.translate(497, 0);

        for (int i = 0; i < valuesCount; i++) {
            // This translate sits outside save/restore, so the offsets accumulate and the origin
            // reaches the same running y as the matching icon.
            canvas.translate(0, itemHeights[i]);
            canvas.save();
            // Wraps the text to 137 pixels wide with normal line height plus 2 extra pixels per
            // line.
            StaticLayout textLayout = new StaticLayout(textArray[i], new TextPaint(paint), 137, Layout.Alignment.ALIGN_NORMAL, 1.0f, 2.0f, false);
            Log.d("IMG", textArray[i]);
            textLayout.draw(canvas);
            canvas.restore();
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int quality = 90;
        // JPEG has no alpha channel, and quality 90 trades some detail for size.
        bgImage.compress(Bitmap.CompressFormat.JPEG, quality, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();

        String encoded = Base64.encodeToString(byteArray, Base64.DEFAULT);

        return encoded;
    }

    private Bitmap loadBackgroundForLocale(String locale) {
        // Matches are exact and case-sensitive. Any other locale falls back to the same background
        // as "zh_cn", and a null locale throws.
        if (locale.contentEquals("en")) {
            return BitmapFactory.decodeResource(this.getReactApplicationContext().getResources(), R.drawable.tmark_share_en);
        }
        else if (locale.contentEquals("zh_tw")) {
            return BitmapFactory.decodeResource(this.getReactApplicationContext().getResources(), R.drawable.tmark_share_tc);
        }
        else if (locale.contentEquals("zh_cn")) {
            return BitmapFactory.decodeResource(this.getReactApplicationContext().getResources(), R.drawable.tmark_share_sc);
        }
        else {
            return BitmapFactory.decodeResource(this.getReactApplicationContext().getResources(), R.drawable.tmark_share_sc);
        }
    }

    private Bitmap resizeProductPhoto(String photoB64String){
        Bitmap bm = this.decodeBase64Image(photoB64String);
        return Bitmap.createScaledBitmap(bm, 400,400,true);
    }

    private Bitmap decodeBase64Image(String base64){
        byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }

    @Override
    public String getName() {
        return "ShareImageBuilderModule";
    }
}
