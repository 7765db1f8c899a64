/*
 * Test helper that copies an example recording from src/main/res/raw into the app's external
 * ECG_Files folder and starts Pag2 on it with the extras and file URI Pag2 reads. It returns Pag2
 * once pending main-thread work has run; touch and tap then feed the chart synthetic touch events.
 */
package com.example.ecgsmartapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opens Pag2 on an example recording in ECG_Files, as MainActivity's Open list does. */
final class Viewer {

    static Pag2 open(String example) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "ECG_Files");
        dir.mkdirs();
        File file = new File(dir, example);
        // Files.copy throws if the target already exists, so each example can be opened only once
        // per test.
        Files.copy(new File("src/main/res/raw/" + example).toPath(), file.toPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Pag2.class)
                .putExtra("scelta", file.getPath()).putExtra("external_file", "0").setData(Uri.fromFile(file));
        Pag2 pag2 = Robolectric.buildActivity(Pag2.class, intent).setup().get();
        // Runs the work Pag2 posted to the main looper during setup, so its chart and filtered
        // data are ready.
        shadowOf(Looper.getMainLooper()).idle();
        return pag2;
    }

    /** A touch event on the view, one pointer or two. */
    static void touch(View view, int action, float... xy) {
        // xy holds one x,y pair per pointer, with pointer ids 0, 1 and so on; a trailing odd value
        // is ignored.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }
}
