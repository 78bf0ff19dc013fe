/*
 * Holds a Context so a caller can write with(context).show(text) to show a short toast; each with
 * call makes a new holder.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

public class ToastHelper {

    private Context context;

    private ToastHelper(Context context) {
        this.context = context;
    }

    public static ToastHelper with(Context context) {
        return new ToastHelper(context);
    }

    public void show(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
