/*
 * React Native calls createNativeModules and createViewManagers on this package while setting up
 * its bridge. The first builds one new instance of each image module around the context it is
 * given. The second returns nothing, so the package adds no native views.
 */
package com.cyreren.tmarkcn;

import com.cyreren.tmarkcn.modules.ImageModule.ImageModule;
import com.cyreren.tmarkcn.modules.ImageOrientationFixModule.ImageOrientationFixModule;
import com.cyreren.tmarkcn.modules.ImageOverlayModule.ImageOverlayModule;
import com.cyreren.tmarkcn.modules.PrivateImageModule.PrivateImageModule;
import com.cyreren.tmarkcn.modules.ShareImageBuilderModule.ShareImageBuilderModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the app's five image modules with React Native; the host adds it to its package list.
 */
public class ImageModulesPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // The explicit NativeModule type argument makes Arrays.asList return a List<NativeModule>
        // rather than a list of the modules' closest common type. The list is fixed-size, so
        // callers cannot add to or remove from it.
        return Arrays.<NativeModule>asList(
                new ImageModule(reactContext),
                new ImageOrientationFixModule(reactContext),
                new ImageOverlayModule(reactContext),
                new PrivateImageModule(reactContext),
                new ShareImageBuilderModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // With no view managers, JavaScript gets only module methods from this package and no
        // native components.
        return Collections.emptyList();
    }
}
