/*
 * Starts app screens either from an Intent or by class name, and each activity start goes through
 * ActivityTracker: prepare is called before runAfterAd receives a StartActivityAction. A named
 * class that is not an Activity is instantiated instead, and its runIntent methods are called.
 */
package com.MelreTor.AghaniKhalijya;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ActivityLauncher {

    public static void startActivity(Activity activity, Intent intent) {
        ActivityTracker.prepare();
        ActivityTracker.runAfterAd(activity, new StartActivityAction(activity, intent));
    }

    /**
     * The class name is getPackageName() + "." + className, so package "a.b" and "Main" give
     * "a.b.Main". A missing class, or a failed instantiation or access, ends the call silently.
     */
    public static void launch(Activity activity, String className, String activityName) {
        String fullClassName = activity.getPackageName() + "." + className;
        try {
            Class targetClass = Class.forName(fullClassName);
            if (Activity.class.isAssignableFrom(targetClass)) {
                Intent intent = new Intent(activity, targetClass);
                intent.addFlags(0x4000000);
                ActivityTracker.prepare();
                ActivityTracker.runAfterAd(activity, new StartActivityAction(activity, intent));
                return;
            }
            // Non-activity classes are instantiated and their "runIntent" methods invoked
            Object instance = targetClass.newInstance();
            // Every method named runIntent that is declared on the class itself is invoked with
            // the activity. An exception thrown inside one is swallowed, so later matches still
            // run.
            Method methods[] = targetClass.getDeclaredMethods();
            int i = 0;
            for (int count = methods.length; i < count; i++) {
                Method method = methods[i];
                if (method.getName().equals("runIntent")) {
                    try {
                        method.invoke(instance, new Object[]{activity});
                    } catch (InvocationTargetException e) {
                    }
                }
            }

        } catch (ClassNotFoundException e) {
            String message = "Unknown class '" + fullClassName + "' for '" + activityName + "' activity.";
            return;
        } catch (InstantiationException e) {
            return;
        } catch (IllegalAccessException e) {
            return;
        }
    }
}
