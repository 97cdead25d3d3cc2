package com.facebook.react;

import android.app.Application;

import com.facebook.react.shell.MainReactPackage;
import com.swmansion.reanimated.ReanimatedPackage;

import java.util.ArrayList;
import java.util.Arrays;

// The list of React Native packages that React Native's tooling generates for an app (autolinking):
// the core package and react-native-reanimated. The callers add the app's own packages and Agora's.
public class PackageList {

    /**
     * Neither constructor uses its argument.
     */
    public PackageList(ReactNativeHost reactNativeHost) {
    }

    public PackageList(Application application) {
    }

    /**
     * A new list with new package instances on each call, so callers can append to it.
     */
    public ArrayList<ReactPackage> getPackages() {
        return new ArrayList<>(Arrays.<ReactPackage>asList(
                new MainReactPackage(),
                new ReanimatedPackage()));
    }
}
