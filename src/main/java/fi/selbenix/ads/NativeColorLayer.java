/*
 * A View filled with one solid color that serves as a NativeContentLayer; it holds nothing to
 * release, so dispose does nothing.
 */
package fi.selbenix.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

@SuppressLint("ViewConstructor")
class NativeColorLayer extends View implements NativeContentLayer {
    NativeColorLayer(@NonNull Context context,
                     @ColorInt int color) {
        super(context);

        setBackgroundColor(color);
    }

    @Override
    public void dispose() {
        // Do nothing.
    }
}
