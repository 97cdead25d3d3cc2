/*
 * Measures the on-screen keyboard from a view's position and keeps keyboard facts in the private
 * "Keyboard" preferences file. Height and the input-method-changed flag are written through tasks
 * posted to the global executor, while the getters read synchronously. A read made right after a
 * save may therefore still return the old value.
 */
package im.xinda.youdu.sdk.presenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import im.xinda.youdu.sdk.impl.YDApiClient;
import im.xinda.youdu.sdk.lib.task.Task;
import im.xinda.youdu.sdk.lib.task.TaskManager;
import im.xinda.youdu.sdk.utils.Utils;

public class KeyboardPresenter {
    /**
     * Treats the gap between the view's bottom edge and the screen bottom as the keyboard. For
     * example, a 1920-pixel screen with a view at y 0 and 1200 pixels high gives 720. Only the top
     * Y enters the result.
     */
    public static int getKeyboardHeight(View ancestorView){
        int[] location = new int[2];
        ancestorView.getLocationOnScreen(location);
        int ancestorLeftTopX = location[0];
        int ancestorLeftTopY = location[1];

        int ancestorHeight = ancestorView.getHeight();
        int screenHeight = Utils.getDeviceHeight(ancestorView.getContext());

        int keyboardHeight = screenHeight - ancestorLeftTopY - ancestorHeight;

        return keyboardHeight;
    }

    public static void saveHeight(final int height){
        // Only heights above 0 and below half the device height are kept. On a 1920-pixel screen
        // that is 1 to 959; any other value is dropped without notice.
        if (height > 0 && height < (Utils.getDeviceHeight(YDApiClient.INSTANCE.getContext()) / 2))
            TaskManager.getGlobalExecutor().post(new Task() {
                @Override
                public void run() throws Exception {
                    SharedPreferences prefs = YDApiClient.INSTANCE.getContext().getSharedPreferences("Keyboard", Context.MODE_PRIVATE);

                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("height", height);
                    edit.apply();
                }
            });
    }

    public static int getHeight(){
        SharedPreferences prefs = YDApiClient.INSTANCE.getContext().getSharedPreferences("Keyboard", Context.MODE_PRIVATE);

        // Returns 0 until a height has been saved.
        return prefs.getInt("height", 0);
    }

    public static void saveInputMethodChanged(final boolean flag){
        TaskManager.getGlobalExecutor().post(new Task() {
            @Override
            public void run() throws Exception {
                SharedPreferences prefs = YDApiClient.INSTANCE.getContext().getSharedPreferences("Keyboard", Context.MODE_PRIVATE);

                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("inputMethodChanged", flag);
                edit.apply();
            }
        });
    }

    public static boolean getInputMethodChanged(){
        SharedPreferences prefs = YDApiClient.INSTANCE.getContext().getSharedPreferences("Keyboard", Context.MODE_PRIVATE);

        // Reads as true when nothing has been saved.
        return prefs.getBoolean("inputMethodChanged", true);
    }

}
