/*
 * Finds views by id and changes their text, visibility and enabled state, and fixes or frees an
 * activity's screen orientation. The getView family and the by-id setText and setEnable helpers
 * fail loudly through checkView when an id is absent. The getViewOrNull and setVisibilitySafe
 * forms let a null parent or missing view pass and then do nothing. The orientation helpers turn a
 * flag or a small type code into ActivityInfo orientation constants.
 */
package com.nornevik.wp.activity.uiutilities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.widget.TextView;

/**
 * View look-up and small view helpers shared by the screens.
 */
public class UiUtilities {

    /** Like findViewById, but throws when the view is missing. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T getView(Activity parent, int viewId) {
        // The cast to T is not checked here; a view of the wrong class fails with
        // ClassCastException where the caller assigns the result.
        return (T) checkView(parent.findViewById(viewId), viewId);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T getView(View parent, int viewId) {
        return (T) checkView(parent.findViewById(viewId), viewId);
    }

    private static View checkView(View view, int viewId) {
        if (view == null) {
            // The id is shown in hex, so id 255 gives "View not found: 0xff".
            throw new IllegalArgumentException("View not found: 0x" + Integer.toHexString(viewId));
        }
        return view;
    }

    /** Like findViewById; a null parent gives null. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T getViewOrNull(Activity parent, int viewId) {
        // A missing view also comes back as null, so callers cannot tell a null parent from an
        // absent id.
        return parent == null ? null : (T) parent.findViewById(viewId);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T getViewOrNull(View parent, int viewId) {
        return parent == null ? null : (T) parent.findViewById(viewId);
    }

    public static void setText(Activity parent, int viewId, CharSequence text) {
        TextView sView = getView(parent, viewId);
        sView.setText(text);
    }

    public static void setText(View parent, int viewId, CharSequence text) {
        TextView sView = getView(parent, viewId);
        sView.setText(text);
    }

    public static void setText(TextView view, CharSequence text) {
        if (view != null) {
            view.setText(text);
        }
    }

    public static void setVisibilitySafe(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static void setVisibilitySafe(Activity parent, int viewId, int visibility) {
        // A null parent or an absent id is ignored here, whereas setEnable by id throws for an
        // absent id.
        setVisibilitySafe(getViewOrNull(parent, viewId), visibility);
    }

    public static void setVisibilitySafe(View parent, int viewId, int visibility) {
        setVisibilitySafe(getViewOrNull(parent, viewId), visibility);
    }

    public static void setEnable(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    public static void setEnable(Activity parent, int viewId, boolean enabled) {
        // Throws through getView if the id is absent, because there is no null-tolerant by-id form
        // for enabling.
        getView(parent, viewId).setEnabled(enabled);
    }

    public static void setEnable(View parent, int viewId, boolean enabled) {
        getView(parent, viewId).setEnabled(enabled);
    }

    /**
     * false keeps the screen in its current orientation (e.g. while a progress dialog shows);
     * true lets it follow the sensor again.
     */
    public static void setEnabledScreenRotation(boolean enabled, Activity activity) {
        if (activity == null) {
            return;
        }
        if (enabled) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /** orientationType: 0 free, 1 portrait, 2 landscape (ActivityFragmentBase.TYPE_*). */
    public static void lockScreenRotation(int orientationType, Activity activity) {
        if (activity == null) {
            return;
        }
        // Any code other than 1 or 2, such as 0 or an out-of-range 5, releases the lock.
        switch (orientationType) {
        case 1:
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            break;
        case 2:
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            break;
        default:
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            break;
        }
    }
}
