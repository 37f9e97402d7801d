/*
 * Lets the overlay's UserInteraction see touches on the highlighted area without taking them away
 * from the activity. Only dispatchTouchEvent adds behaviour: it checks the raw position against
 * the two corners while finishGuide is false. finishGuide is false from construction until
 * setFinishGuide(true).
 */
package com.galvatro.myguidecreator.util;

import android.app.Activity;
import android.graphics.Point;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.galvatro.myguidecreator.OverlayViewService;

import java.util.List;

/**
 * Wraps an activity's window callback. Every call goes on to the original; while the guide is not
 * finished, a touch inside the highlighted rectangle (raw screen coordinates, edges included) is
 * reported to the UserInteraction first. The activity is the one whose window is wrapped; nothing
 * here needs it.
 */
public class MyWindowCallBacks implements Window.Callback {

    /**
     * Receives every call after this wrapper; its return values become this wrapper's, so the
     * activity's own handling decides whether an event is consumed.
     */
    private final Window.Callback original;
    /**
     * The corner Points are stored, not copied, so a caller that later changes them moves the
     * rectangle for later touches.
     */
    private final Point topLeft;
    private final Point bottomRight;
    private final OverlayViewService.UserInteraction userInteraction;
    /**
     * False by default, so touches are reported from construction on; setFinishGuide can turn
     * reporting off and back on.
     */
    private boolean finishGuide;

    public MyWindowCallBacks(Window.Callback original, Activity activity, Point topLeft,
                             Point bottomRight, OverlayViewService.UserInteraction userInteraction) {
        this.original = original;
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
        this.userInteraction = userInteraction;
    }

    public void setFinishGuide(boolean finishGuide) {
        this.finishGuide = finishGuide;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!finishGuide) {
            float x = ev.getRawX();
            float y = ev.getRawY();
            // Both edges count: with topLeft (100, 200) and bottomRight (300, 260), a touch at
            // (300, 230) is reported and one at (301, 230) is not. If topLeft lies right of or
            // below bottomRight, nothing matches. Every action inside counts, down, move and up
            // alike.
            if (x >= topLeft.x && x <= bottomRight.x && y >= topLeft.y && y <= bottomRight.y) {
                // Called before the original dispatch, so the UserInteraction sees the touch
                // before the activity handles it; the event then goes on to original whatever this
                // call does, unless it throws.
                userInteraction.onUserInteraction(ev);
            }
        }
        return original.dispatchTouchEvent(ev);
    }

    /**
     * From here on each method is a plain pass-through: its arguments go to original and
     * original's result, if any, is returned. Keys, menus, focus, action modes and the rest
     * therefore behave as they would without the wrapper.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return original.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return original.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return original.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return original.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return original.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return original.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return original.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return original.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return original.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return original.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        original.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {
        original.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        original.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        original.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        original.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        original.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return original.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return original.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return original.onWindowStartingActionMode(callback);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return original.onWindowStartingActionMode(callback, type);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        original.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        original.onActionModeFinished(mode);
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
        original.onProvideKeyboardShortcuts(data, menu, deviceId);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        original.onPointerCaptureChanged(hasCapture);
    }
}
