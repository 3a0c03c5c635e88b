/*
 * Plays the part of the Android host that Robolectric leaves out, so the tests can drive the app
 * as a person would. `arranca` prepares the speech engine and the media player shadows, starts the
 * launcher activity and reports speech as ready. `menu` taps the splash to get a `Menu`. A `Menu`
 * opens a `Quiz` by tapping a dancer, and `Quiz.cierra` pauses the quiz and hands its result back
 * through `Menu.vuelve`. `arranca` must come first: `hablados`, `lienzo` and `musica` read state
 * that only exists once the app has started. The rest reads the app's statics by reflection and
 * polls them with `espera`.
 */
package com.alvalix.anatomiadivertida;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Does in the tests the host's part that a device does and Robolectric does not: the speech
 * engine's init, the surface's callbacks, the media info and the user's taps. Every run starts
 * from the launcher activity, as the app does.
 */
final class Anfitrion {
    /**
     * Holds the most recent `MediaPlayer` created since `arranca` installed the create listener.
     * Each new player overwrites it, so after a second start it names the new player, and a test
     * that needs the old one must copy it to a local first.
     */
    static MediaPlayer musica;

    private Anfitrion() {
    }

    /**
     * `setup()` builds the speech engine, so the shadow's last instance exists only after `abre`
     * returns. That is why `onInit` is fired after the launch and not before.
     */
    static ActivityController<? extends Activity> arranca() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        // Every media source reports a duration of 2400 ms and no preparation delay, so the app's
        // players can prepare and play without real files.
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(2400, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> musica = player);
        Context context = RuntimeEnvironment.getApplication();
        Intent lanzador = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity", lanzador);
        ActivityController<? extends Activity> portada = abre(lanzador);
        // Robolectric never calls the init listener, so until this line the app is never told that
        // the speech engine is ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
        return portada;
    }

    /**
     * The intent must name an explicit component: the class is loaded from that name. A class that
     * is not on the classpath fails the test with an `AssertionError`. `setup()` takes the
     * activity through create, start, post-create, resume and visible.
     */
    static ActivityController<? extends Activity> abre(Intent intent) {
        try {
            Class<? extends Activity> clase =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(clase, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The splash, then a touch on it, as a person starts the menu. */
    static Menu menu() {
        Activity portada = arranca().get();
        // `getNextStartedActivity` below consumes the intent that this tap starts, so a second
        // call would not see it again.
        toca(portada.findViewById(R.id.relativeLayout_portada), 240, 400);
        return new Menu(abre(shadowOf(portada).getNextStartedActivity()));
    }

    static SurfaceView superficie(Activity actividad) {
        // The content view's first child must be a `SurfaceView`, or the cast throws. Every
        // registered callback gets `surfaceCreated`, then `surfaceChanged` at 480x800 with format
        // 0, as a device would report once the surface exists. Call it only after the activity has
        // been set up, so the callbacks are already registered.
        SurfaceView vista = (SurfaceView) ((ViewGroup) actividad.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(vista)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 480, 800);
        }
        return vista;
    }

    static void toca(android.view.View vista, int x, int y) {
        // Only an `ACTION_DOWN` is sent, with down time, event time and meta state all 0. No
        // `ACTION_UP` follows, so the code under test must react to the down alone.
        vista.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    static List<String> hablados() {
        // Reads the last `TextToSpeech` created. After a second `arranca` it therefore lists only
        // what the new instance has spoken.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    static ShadowLegacyCanvas lienzo() {
        // Wraps whatever canvas the static frame buffer holds at call time, so a later
        // reassignment is not followed by an earlier result.
        return Shadow.extract(AnatomiaActivity.c_frameBuffer);
    }

    /** The texts drawn into the frame buffer at (x,y), oldest first. */
    static String dibujados(float x, float y) {
        StringBuilder textos = new StringBuilder();
        ShadowLegacyCanvas lienzo = lienzo();
        for (int i = 0; i < lienzo.getTextHistoryCount(); i++) {
            // The coordinates must match exactly as floats. Each match is followed by `|`: two
            // texts drawn at the point give `"a|b|"`, and none give an empty string.
            if (lienzo.getDrawnTextEvent(i).x == x && lienzo.getDrawnTextEvent(i).y == y) {
                textos.append(lienzo.getDrawnTextEvent(i).text).append('|');
            }
        }
        return textos.toString();
    }

    /** What the menu's legacy canvas records when it draws a part of a bitmap into rect dst. */
    static String trozo(android.graphics.Rect src, android.graphics.Rect dst) {
        // Mirrors the text the legacy canvas shadow writes into its description, so tests can
        // search for it. A `dst` of Rect(90, 31, 209, 343) yields `"Bitmap at (90,31) with
        // height=312 and width=119 taken from "` followed by `src` as text.
        return "Bitmap at (" + dst.left + "," + dst.top + ") with height=" + dst.height()
                + " and width=" + dst.width() + " taken from " + src;
    }

    @SuppressWarnings("unchecked")
    static <T> T estatico(Class<?> clase, String campo) {
        try {
            Field field = clase.getDeclaredField(campo);
            field.setAccessible(true);
            return (T) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void espera(String que, BooleanSupplier condicion) {
        // Polls every 5 ms for at most 15 s of wall time. Nothing in the loop runs main-looper
        // tasks, so the condition can only become true through other threads.
        long limite = System.currentTimeMillis() + 15000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > limite) fail("waited too long for " + que);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The menu, its surface running. */
    static final class Menu {
        final ActivityController<? extends Activity> controller;
        /**
         * Reassigned in `vuelve`, because the surface callbacks are replayed after each resume.
         */
        SurfaceView vista;

        Menu(ActivityController<? extends Activity> controller) {
            this.controller = controller;
            vista = superficie(controller.get());
        }

        /** A tap on a dancer: the menu pauses and the quiz it starts opens, its surface running. */
        Quiz abre(int x, int y) {
            toca(vista, x, y);
            // The quiz is started for a result, so it is fetched from the for-result queue. That
            // consumes it, and later calls see the next one or null.
            ShadowActivity.IntentForResult pedida = shadowOf(controller.get()).getNextStartedActivityForResult();
            assertNotNull("the tap opened no quiz", pedida);
            // The menu is paused before the quiz opens, as it is on a device when the quiz covers
            // it.
            controller.pause();
            return new Quiz(this, pedida.intent, Anfitrion.abre(pedida.intent));
        }

        /** The quiz's result comes back and the menu resumes, its surface running again. */
        void vuelve(Intent pedida, Activity quiz) {
            // The quiz's code and data are delivered against the same intent that requested them.
            shadowOf(controller.get()).receiveResult(pedida, shadowOf(quiz).getResultCode(),
                    shadowOf(quiz).getResultIntent());
            // Runs anything the delivery queued on the main looper before the menu resumes.
            shadowOf(Looper.getMainLooper()).idle();
            controller.resume();
            vista = superficie(controller.get());
        }
    }

    /** A quiz opened from the menu. */
    static final class Quiz {
        final Menu menu;
        final Intent pedida;
        final ActivityController<? extends Activity> controller;
        final SurfaceView vista;
        final SparseArray<AnatomiaActivity.Item> items;

        Quiz(Menu menu, Intent pedida, ActivityController<? extends Activity> controller) {
            this.menu = menu;
            this.pedida = pedida;
            this.controller = controller;
            vista = superficie(controller.get());
            // The static field name follows the activity class; any other class, such as the two
            // muscle quizzes, reads `"musculos"`. The field must be declared on the concrete
            // class, because `estatico` searches only there.
            String campo = controller.get() instanceof EsqueletoActivity ? "esqueleto"
                    : controller.get() instanceof VascularActivity ? "vascular"
                    : controller.get() instanceof OrganosActivity ? "organos" : "musculos";
            items = estatico(controller.get().getClass(), campo);
        }

        /** The item being asked once its name has been spoken, or null once the thread stops. */
        AnatomiaActivity.Item pregunta() {
            // Read once per call, so it is the thread that was running when the wait began.
            Thread hilo = estatico(controller.get().getClass(), "thread");
            // A one-element array lets the lambda hand its match back, since a lambda cannot
            // assign a local.
            AnatomiaActivity.Item[] actual = new AnatomiaActivity.Item[1];
            espera("a question", () -> {
                // Scans in `SparseArray` index order for an item that is asked but not yet
                // answered and whose lowercased name was spoken after `", "`; a name such as
                // "Hueso" matches `", hueso"`. The items are checked before the thread, so a match
                // still wins after the thread has ended.
                for (int i = 0; i < items.size(); i++) {
                    AnatomiaActivity.Item item = items.get(i);
                    if (item.preguntada && !item.respondida
                            && hablados().contains(", " + item.nombre.toLowerCase())) {
                        actual[0] = item;
                        return true;
                    }
                }
                return !hilo.isAlive();
            });
            return actual[0];
        }

        void acierta(AnatomiaActivity.Item item) {
            // Taps the centre of the target's destination rect. A target set at (100,200) is 30
            // wide, so the tap lands at (115,215).
            toca(vista, item.diana_dst_rect.centerX(), item.diana_dst_rect.centerY());
        }

        void falla(AnatomiaActivity.Item item) {
            // Taps the bottom row on the side away from the item's touch zone. A zone whose left
            // edge is past 240 gets (0,799), and any other zone gets (479,799).
            toca(vista, item.diana_pulsacion.left > 240 ? 0 : 479, 799);
        }

        void cierra() {
            // The quiz is paused before its result is delivered, in the order a device uses.
            controller.pause();
            menu.vuelve(pedida, controller.get());
        }
    }
}
