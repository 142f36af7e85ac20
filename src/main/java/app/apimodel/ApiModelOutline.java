/*
 * Static pass-through helpers that each forward their arguments unchanged to one platform or
 * library call on the object passed first. The class keeps no state and adds no checks, so a null
 * receiver fails with the usual NullPointerException, and any exception from the wrapped call
 * reaches the caller unchanged. No call order is needed between the methods.
 */
package app.apimodel;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.view.ActionMode;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.gyf.cactus.service.CactusJobService;
import com.gyf.cactus.service.LocalService;
import com.gyf.cactus.service.RemoteService;
import com.hjq.permissions.PermissionFragment;

import io.dcloud.common.core.ui.keyboard.DCEditText;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;

/**
 * Static wrappers around newer platform APIs.
 */
public final class ApiModelOutline {
    public static void noOperation() {
    }

    /**
     * Writes the mode straight into the params; it takes effect only once these params are applied
     * to a window.
     */
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int mode) {
        layoutParams.layoutInDisplayCutoutMode = mode;
    }

    /**
     * Uses the int-flags overload of stopForeground, as do the next two methods; the flags are
     * passed on without validation.
     */
    public static void stopLocalServiceForeground(LocalService localService, int flags) {
        localService.stopForeground(flags);
    }

    public static void stopRemoteServiceForeground(RemoteService remoteService, int flags) {
        remoteService.stopForeground(flags);
    }

    public static void stopJobServiceForeground(CactusJobService cactusJobService, int flags) {
        cactusJobService.stopForeground(flags);
    }

    /**
     * The outcome arrives later through the fragment's permission-result callback, matched by
     * requestCode.
     */
    public static void requestFragmentPermissions(PermissionFragment permissionFragment, String[] permissions, int requestCode) {
        permissionFragment.requestPermissions(permissions, requestCode);
    }

    public static void placeholderOutline() {
    }

    public static void emptyOutline() {
    }

    public static void setInsertionActionModeCallback(DCEditText editText, ActionMode.Callback callback) {
        editText.setCustomInsertionActionModeCallback(callback);
    }

    /**
     * Returns the sticky Intent that matches the filter, or null if there is none; the flags set
     * the receiver's export behaviour.
     */
    public static Intent registerActivityReceiver(AppCompatActivity appCompatActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return appCompatActivity.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    /**
     * Like the method above, but broadcasters must hold the given permission, and onReceive runs
     * on the handler's thread.
     */
    public static Intent registerActivityReceiverWithHandler(AppCompatActivity appCompatActivity, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, String permission, Handler handler, int flags) {
        return appCompatActivity.registerReceiver(broadcastReceiver, intentFilter, permission, handler, flags);
    }

    public static Intent registerServiceReceiver(LocalService localService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return localService.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    /**
     * Only builds the exception; the caller decides whether to throw it.
     */
    public static FileSystemException newFileSystemException(String file) {
        return new FileSystemException(file);
    }

    public static FileSystemLoopException newFileSystemLoopException(String file) {
        return new FileSystemLoopException(file);
    }
}
