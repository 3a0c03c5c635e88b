/*
 * Sets up and holds the shared state of the game screens. This covers a fixed 480x800 off-screen
 * bitmap with its canvas, the display-to-bitmap scale factors, a sound pool, text-to-speech,
 * interstitial ads, a font and five shadow overlays, all in static fields that inicializa fills
 * and then marks done through PortadaActivity.sInicializado. Static helpers load assets, play
 * sounds, show ads and keep the banderitas list sorted by vertical position. Munequito animates a
 * seven-part character whose Parte timers advance each time their source rects are requested,
 * Banderita blinks a flag and Diana cycles a target through four frames. Item and Sombra hold the
 * rects for a question target and a coloured shadow. Since the drawing methods write into
 * c_frameBuffer, inicializa has to run before any of them.
 */
package com.alvalix.anatomiadivertida;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Random;

@SuppressWarnings("WeakerAccess")
public class AnatomiaActivity
        extends Activity {
    /**
     * Spans the whole display in pixels, taken from the default display's metrics in inicializa.
     */
    public static Rect dstRect;
    public static AssetManager assetManager;
    /**
     * Fixed-size 480x800 ARGB_8888 bitmap that the drawing methods here paint into through
     * c_frameBuffer, whatever the real screen size is.
     */
    public static Bitmap frameBuffer;
    public static Canvas c_frameBuffer;
    /**
     * Gates both sndpool and MyTextToSpeech.hablaTexto; inicializa turns it on.
     */
    public static boolean sonido;
    /**
     * Volatile so a write from the ad listener callback is seen by other threads; after a load
     * failure, nothing shown here sets it back to true except another inicializa call.
     */
    public static volatile boolean anuncios;
    public static InterstitialAd interstitialAd;
    public static MyTextToSpeech smtts;
    public static SoundPool soundPool;
    /**
     * Ratio of framebuffer size to display size per axis; multiplying a display coordinate by it
     * gives the matching framebuffer coordinate.
     */
    public static float scaleX, scaleY;
    public static Sombra sombra_esqueleto;
    public static Sombra sombra_organos;
    public static Sombra sombra_musculos_front;
    public static Sombra sombra_musculos_back;
    public static Sombra sombra_vascular;
    /**
     * Flags sorted by dst_rect.top, stored under keys that append_banderita treats as positions
     * 0..size-1; that method returns early while this is null.
     */
    public static SparseArray<Banderita> banderitas;
    public static Typeface font;
    /**
     * Width of the logical drawing surface; the frame buffer and scaleX are derived from it.
     */
    public static final int ANCHO_FRAMEBUFFER = 480;
    public static final int ALTO_FRAMEBUFFER = 800;

    /**
     * Builds the shared resources in order and sets PortadaActivity.sInicializado last, so that
     * flag turns true only after the graphics, sound, speech, ad and shadow objects exist; calling
     * it again replaces each of them with new objects, including a new TextToSpeech.
     */
    public void inicializa() {

        smtts = new MyTextToSpeech(this);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        dstRect = new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);

        frameBuffer = Bitmap.createBitmap(ANCHO_FRAMEBUFFER,
                ALTO_FRAMEBUFFER, Bitmap.Config.ARGB_8888);
        c_frameBuffer = new Canvas(frameBuffer);

        // For a 1080x1920 display, scaleX = 480/1080 ≈ 0.444 and scaleY = 800/1920 ≈ 0.417, so a
        // display point at (540, 960) maps to (240, 400).
        scaleX = (float) ANCHO_FRAMEBUFFER / (float) metrics.widthPixels;
        scaleY = (float) ALTO_FRAMEBUFFER / (float) metrics.heightPixels;

        sonido = true;

        // From Lollipop on, the pool is built with game/sonification audio attributes; older
        // versions use the legacy constructor with up to 20 simultaneous streams on the music
        // stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder().setAudioAttributes(attributes).build();
        } else
            soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);

        // Ads start enabled; the listener below switches them off on a load failure and loads a
        // new one after each close, so the next lanza_anuncio can find an ad ready.
        anuncios = true;
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        requestNewInterstitial();
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                anuncios = false;
            }

            @Override
            public void onAdClosed() {
                requestNewInterstitial();
            }
        });
        // Loaded once from assets and used by Item.texto.
        font = Typeface.createFromAsset(getAssets(), "FreeSansBold.ttf");

        // The same rects are reused; Sombra copies them
        Rect src_verde = new Rect(0, 0, 100, 50);
        Rect src_roja = new Rect(150, 0, 250, 50);
        // Each green and red source rect has the same width and height as its destination, e.g.
        // 100x50 here against (98,306)-(198,356), so source and destination sizes match.
        Rect dst = new Rect(98, 306, 198, 356);

        sombra_esqueleto = new Sombra(src_verde, src_roja, dst);

        src_verde.set(0, 0, 140, 65);
        src_roja.set(150, 0, 290, 65);
        dst.set(204, 360, 344, 425);
        sombra_organos = new Sombra(src_verde, src_roja, dst);

        src_verde.set(0, 0, 220, 142);
        src_roja.set(220, 0, 440, 142);
        dst.set(100, 537, 320, 679);
        // The front and back muscle shadows use identical rects but are separate objects, each
        // with its own color.
        sombra_musculos_front = new Sombra(src_verde, src_roja, dst);

        src_verde.set(0, 0, 220, 142);
        src_roja.set(220, 0, 440, 142);
        dst.set(100, 537, 320, 679);
        sombra_musculos_back = new Sombra(src_verde, src_roja, dst);

        src_verde.set(0, 0, 150, 75);
        src_roja.set(150, 0, 300, 75);
        dst.set(15, 502, 165, 577);
        sombra_vascular = new Sombra(src_verde, src_roja, dst);

        PortadaActivity.sInicializado = true;
    }

    /**
     * Shows the interstitial only when the passed flag is true and an ad has finished loading; it
     * tests the argument, not the static field of the same name, and any exception from show is
     * ignored.
     */
    public static void lanza_anuncio(boolean anuncios) {
        if (anuncios == true && interstitialAd.isLoaded()) {
            try {
                interstitialAd.show();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Starts an asynchronous load into the shared interstitial; interstitialAd must already exist,
     * so this can only follow its creation in inicializa.
     */
    public static void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Returns the pool's sound ID for an asset, or 0 when there is no pool or the file cannot be
     * opened; sndpool treats 0 as no sound, so the result can be passed on without checking.
     */
    public static int carga_sonido(Context ctxt, String fileName) {
        if (soundPool == null)
            return 0;

        int globalSound = 0;
        try {
            AssetFileDescriptor sndfd = ctxt.getAssets().openFd(fileName);
            globalSound = soundPool.load(sndfd, 1);
            sndfd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return globalSound;
    }

    /**
     * Plays at full volume on both channels, priority 0, no loop and normal rate; it does nothing
     * when sound is off, the ID is 0 or the pool is missing.
     */
    public static void sndpool(int son) {
        if ((sonido) && (son != 0) && (soundPool != null)) {
            soundPool.play(son, 1, 1, 0, 0, 1);
        }
    }

    /**
     * Decodes a whole asset into a bitmap, returning null when opening fails or decodeStream
     * cannot decode it; as a side effect it stores the context's asset manager in the static
     * field.
     */
    public static Bitmap carga_bitmap_from_assets(Context ctxt, String fileName) {
        Bitmap bmp = null;
        try {
            assetManager = ctxt.getAssets();
            InputStream istr = assetManager.open(fileName);
            bmp = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmp;
    }

    // Inserts the flag keeping the list ordered by dst_rect.top
    public static void append_banderita(Banderita mibanderita) {
        // -1 means no existing flag has a top greater than or equal to the new one's, so the new
        // flag goes at the end.
        int indice = -1;
        if ((mibanderita == null) || (banderitas == null))
            return;

        // Reads and writes happen under the array's own lock, so two concurrent calls cannot
        // interleave their shifts.
        synchronized (banderitas) {
            if (banderitas.size() == 0) {
                indice = 0;
                banderitas.append(indice, mibanderita);
            } else {
                int top = mibanderita.dst_rect.top;
                for (int n = 0; n < banderitas.size(); ++n) {
                    // Uses <=, so a new flag with the same top as an existing one is placed before
                    // it.
                    if (top <= banderitas.get(n).dst_rect.top) {
                        indice = n;
                        break;
                    }
                }

                // Example: tops [100, 300] and a new top of 200 give indice 1; the loop copies key
                // 1 to key 2, then key 1 is overwritten with the new flag, giving [100, 200, 300].
                if (indice != -1) {
                    // Shift the following entries one position up
                    for (int count = banderitas.size() - 1; count >= indice; --count) {
                        // Walking from the highest key down copies each entry before its old slot
                        // is overwritten.
                        banderitas.append(count + 1, banderitas.get(count));
                    }
                } else {
                    // The new top is the largest, so it takes key size; e.g. a top of 500 after
                    // [100, 300] lands at key 2.
                    indice = banderitas.size();
                }

                banderitas.append(indice, mibanderita);
            }
        }
    }

    /**
     * Wraps a TextToSpeech engine whose setup finishes asynchronously; carga_tts_OK stays false
     * until onInit accepts the default locale, so hablaTexto and calla do nothing before then.
     */
    public static class MyTextToSpeech {
        public boolean termino_de_hablar = false;
        public boolean carga_tts_OK = false;
        private String toSpeak;
        private TextToSpeech ttobj;

        MyTextToSpeech(Context context) {
            ttobj = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // The availability codes and any unlisted result count as success; only
                    // missing data, an unsupported language or a failed init leave speech
                    // disabled.
                    if (status == TextToSpeech.SUCCESS) {
                        Locale loc = Locale.getDefault();
                        int result = ttobj.setLanguage(loc);
                        switch (result) {
                            case TextToSpeech.LANG_AVAILABLE:
                                carga_tts_OK = true;
                                break;
                            case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                                carga_tts_OK = true;
                                break;
                            case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                                carga_tts_OK = true;
                                break;
                            case TextToSpeech.LANG_MISSING_DATA:
                                carga_tts_OK = false;
                                break;
                            case TextToSpeech.LANG_NOT_SUPPORTED:
                                carga_tts_OK = false;
                                break;
                            default:
                                carga_tts_OK = true;
                        }
                    } else {
                        carga_tts_OK = false;
                    }
                }
            });
        }

        /**
         * Queues the lowercased text behind anything already queued and returns true, or returns
         * false when the engine is missing, not ready, sound is off or speak throws; s must not be
         * null.
         */
        public boolean hablaTexto(String s) {
            if ((ttobj == null) || !carga_tts_OK || !sonido) {
                return false;
            }
            toSpeak = s.toLowerCase();
            try {
                // Lollipop added the speak overload taking a Bundle and an utterance ID; below
                // that, the three-argument form is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    ttobj.speak(toSpeak, TextToSpeech.QUEUE_ADD, null, null);
                else
                    ttobj.speak(toSpeak, TextToSpeech.QUEUE_ADD, null);

                return true;
            } catch (Exception e) {
                return false;
            }
        }


        /**
         * Stops current and queued speech; skipped until initialization has succeeded.
         */
        public void calla() {
            if ((ttobj == null) || !carga_tts_OK) {
                return;
            }

            try {
                ttobj.stop();
            } catch (Exception e) {
            }
        }


        /**
         * Stops and releases the engine even if initialization failed, since it only checks for a
         * null engine; exceptions from either call are ignored.
         */
        public void mata_ttobj() {
            if (ttobj == null) {
                return;
            }
            try {
                ttobj.stop();
                ttobj.shutdown();
            } catch (Exception e) {
            }
        }
    }



    /**
     * One piece of the animated character, identified by its name string; each src_rect call
     * advances that piece's own timer, flipping on and drawing a new random interval when the
     * current one has elapsed, while dst_rect places the piece relative to a shared anchor.
     */
    private static class Parte {
        private final static String CUERPO = "cuerpo";
        private final static String OJOS = "ojos";
        private final static String BOCA = "boca";
        private final static String OREJA_IZDA = "oreja_izda";
        private final static String OREJA_DCHA = "oreja_dcha";
        private final static String ANTENA_IZDA = "antena_izda";
        private final static String ANTENA_DCHA = "antena_dcha";
        private final static String NORMAL = "normal";
        private final static String FELIZ = "feliz";
        private final static String TRISTE = "triste";
        protected String nombre;
        protected String estado;
        private long t_ref;
        private long t_ref_aux;
        private long ms_cambio;
        private boolean on;
        /**
         * Static anchor shared by every Parte; each constructor resets it to (290, 723).
         */
        private static int xc, yc;
        private Random rand;
        private long ms_aux;

        /**
         * Sets the first interval per piece: 2500 ms for eyes, 3000 for mouth, 4000 for ears and
         * 2000 for antennas; the body keeps 0 because its source rect never animates.
         */
        Parte(String n) {
            nombre = n;
            estado = NORMAL;
            t_ref = System.currentTimeMillis();

            xc = 290;
            yc = 723;

            if (nombre.equals(OJOS)) {
                ms_cambio = 2500;
            } else if (nombre.equals(BOCA)) {
                ms_cambio = 3000;
            } else if ((nombre.equals(OREJA_IZDA)) || (nombre.equals(OREJA_DCHA))) {
                ms_cambio = 4000;
            } else if ((nombre.equals(ANTENA_IZDA)) || (nombre.equals(ANTENA_DCHA))) {
                ms_cambio = 2000;
            }
            on = false;
            rand = new Random();
            // Flap period, in ms, used by the ears while happy.
            ms_aux = 100;
        }

        /**
         * Must be called with a steadily increasing time because it mutates the timers; an
         * unrecognised name yields an empty rect.
         */
        public Rect src_rect(long ms_ref) {
            if (nombre.equals(CUERPO)) {
                return new Rect(0, 0, 324, 124);
            }
            else if (nombre.equals(OJOS)) {
                // Eyes alternate between staying open for 2200–3199 ms and a blink of 300–499 ms,
                // each range being nextInt's bound plus its offset.
                if (ms_ref - t_ref > ms_cambio) {
                    if (!on) {
                        ms_cambio = rand.nextInt(200) + 300;
                        on = true;
                        t_ref = ms_ref;
                    } else {
                        ms_cambio = rand.nextInt(1000) + 2200;
                        on = false;
                        t_ref = ms_ref;
                    }
                }
                if (!on) {
                    return new Rect(0, 140, 52, 159);
                } else {
                    return new Rect(0, 165, 52, 184);
                }
            } else if (nombre.equals(BOCA)) {
                // The mouth toggles between two frames every 2500–3499 ms; the same expiry also
                // ends a happy or sad expression, whose length set_estado fixes at 3000–3999 ms.
                if (ms_ref - t_ref > ms_cambio) {
                    if (estado.equals(FELIZ) || estado.equals(TRISTE)) {
                        estado = NORMAL;
                    }
                    ms_cambio = rand.nextInt(1000) + 2500;
                    t_ref = ms_ref;
                    if (!on) {
                        on = true;
                    } else {
                        on = false;
                    }
                }

                if (estado.equals(FELIZ)) {
                    return new Rect(100, 225, 174, 274);
                } else if (estado.equals(TRISTE)) {
                    return new Rect(100, 275, 174, 324);
                } else if (on) {
                    return new Rect(100, 126, 174, 175);
                }
                return new Rect(100, 175, 174, 224);
            } else if (nombre.equals(OREJA_IZDA)) {
                if (ms_ref - t_ref > ms_cambio) {
                    if (estado.equals(FELIZ) || estado.equals(TRISTE)) {
                        estado = NORMAL;
                    }
                    // Ear intervals are 2000–4999 ms.
                    ms_cambio = rand.nextInt(3000) + 2000;
                    t_ref = ms_ref;
                    if (!on) {
                        on = true;
                    } else {
                        on = false;
                    }
                }
                // When happy, the ear flaps quickly
                if ((estado.equals(FELIZ)) == true) {
                    // set_estado resets t_ref_aux, so the first flap comes just over 100 ms after
                    // the mood starts and then again each time more than 100 ms has passed.
                    if ((ms_ref - t_ref_aux) > ms_aux) {
                        t_ref_aux = ms_ref;
                        if (!on) {
                            on = true;
                        } else {
                            on = false;
                        }
                    }
                }
                if (estado.equals(TRISTE)) {
                    return new Rect(200, 350, 299, 449);
                } else if (on) {
                    return new Rect(200, 150, 299, 249);
                }
                return new Rect(200, 350, 299, 449);
            } else if (nombre.equals(OREJA_DCHA)) {
                if (ms_ref - t_ref > ms_cambio) {
                    if (estado.equals(FELIZ) || estado.equals(TRISTE)) {
                        estado = NORMAL;
                    }
                    ms_cambio = rand.nextInt(3000) + 2000;
                    t_ref = ms_ref;
                    if (!on) {
                        on = true;
                    } else {
                        on = false;
                    }
                }
                if ((estado.equals(FELIZ)) == true) {
                    if ((ms_ref - t_ref_aux) > ms_aux) {
                        t_ref_aux = ms_ref;
                        if (!on) {
                            on = true;
                        } else {
                            on = false;
                        }
                    }
                }
                if (estado.equals(TRISTE)) {
                    return new Rect(200, 450, 299, 549);
                } else if (on) {
                    return new Rect(200, 250, 299, 349);
                }
                return new Rect(200, 450, 299, 549);
            } else if (nombre.equals(ANTENA_IZDA)) {
                // Antennas ignore mood and switch position every 1000–3999 ms.
                if (ms_ref - t_ref > ms_cambio) {
                    ms_cambio = rand.nextInt(3000) + 1000;
                    t_ref = ms_ref;
                    if (!on) {
                        on = true;
                    } else {
                        on = false;
                    }
                }
                if (on) {
                    return new Rect(0, 200, 49, 249);
                }
                return new Rect(0, 250, 49, 299);
            } else if (nombre.equals(ANTENA_DCHA)) {
                if (ms_ref - t_ref > ms_cambio) {
                    ms_cambio = rand.nextInt(3000) + 1000;
                    t_ref = ms_ref;
                    if (!on) {
                        on = true;
                    } else {
                        on = false;
                    }
                }
                if (on) {
                    return new Rect(50, 200, 99, 249);
                }
                return new Rect(50, 250, 99, 299);
            }
            return new Rect(0, 0, 0, 0);
        }

        /**
         * Offsets are added to the shared anchor, so with (290, 723) the eyes land at (381,
         * 749)-(412, 760).
         */
        public Rect dst_rect() {
            if (nombre.equals(CUERPO)) {
                return new Rect(xc, yc, xc + 194, yc + 77);
            } else if (nombre.equals(OJOS)) {
                return new Rect(xc + 91, yc + 26, xc + 122, yc + 37);
            } else if (nombre.equals(BOCA)) {
                return new Rect(xc + 93, yc + 31, xc + 137, yc + 62);
            } else if (nombre.equals(OREJA_IZDA)) {
                if (on) {
                    return new Rect(xc + 27, yc - 3, xc + 86, yc + 54);
                }
                return new Rect(xc + 27, yc - 3, xc + 86, yc + 54);
            } else if (nombre.equals(OREJA_DCHA)) {
                if (on) {
                    return new Rect(xc + 136, yc - 9, xc + 195, yc + 52);
                }
                return new Rect(xc + 138, yc - 6, xc + 197, yc + 56);
            } else if (nombre.equals(ANTENA_IZDA)) {
                if (on) {
                    return new Rect(xc + 98, yc - 24, xc + 128, yc + 7);
                }
                return new Rect(xc + 91, yc - 24, xc + 121, yc + 7);
            } else if (nombre.equals(ANTENA_DCHA)) {
                if (on) {
                    return new Rect(xc + 112, yc - 22, xc + 141, yc + 8);
                }
                return new Rect(xc + 112, yc - 22, xc + 141, yc + 8);
            }
            return new Rect(0, 0, 0, 0);
        }

        /**
         * Happy and sad restart the piece's timers, so the expression lasts 3000–3999 ms before
         * src_rect reverts it; normal only sets the state without touching timers, and any other
         * string is ignored.
         */
        public void set_estado(String est, long t_ref) {

            if (est.equals(FELIZ)) {
                estado = FELIZ;
            } else if (est.equals(TRISTE)) {
                estado = TRISTE;
            } else if (est.equals(NORMAL)) {
                estado = NORMAL;
                return;
            } else {
                return;
            }

            this.t_ref = t_ref;
            t_ref_aux = t_ref;
            ms_cambio = rand.nextInt(1000) + 3000;
        }
    }


    /**
     * Groups the seven parts of the character and drives them together.
     */
    public static class Munequito {
        private final static String CUERPO = "cuerpo";
        private final static String OJOS = "ojos";
        private final static String BOCA = "boca";
        private final static String OREJA_IZDA = "oreja_izda";
        private final static String OREJA_DCHA = "oreja_dcha";
        private final static String ANTENA_IZDA = "antena_izda";
        private final static String ANTENA_DCHA = "antena_dcha";
        private final static String NORMAL = "normal";
        private final static String FELIZ = "feliz";
        private final static String TRISTE = "triste";
        private Parte cuerpo;
        private Parte ojos;
        private Parte boca;
        private Parte oreja_izda;
        private Parte oreja_dcha;
        private Parte antena_izda;
        private Parte antena_dcha;

        Munequito() {
            cuerpo = new Parte(CUERPO);
            ojos = new Parte(OJOS);
            boca = new Parte(BOCA);
            oreja_izda = new Parte(OREJA_IZDA);
            oreja_dcha = new Parte(OREJA_DCHA);
            antena_izda = new Parte(ANTENA_IZDA);
            antena_dcha = new Parte(ANTENA_DCHA);
        }

        /**
         * Draws the parts in a fixed order, body first, so later pieces overlay it; calling
         * src_rect here is what advances each part's animation, and any exception silently ends
         * that frame's drawing.
         */
        public void dibuja(Bitmap resource, long ms) {
            if (resource == null || resource.isRecycled()) return;
            try {
                c_frameBuffer.drawBitmap(resource, cuerpo.src_rect(ms), cuerpo.dst_rect(), null);
                c_frameBuffer.drawBitmap(resource, ojos.src_rect(ms), ojos.dst_rect(), null);
                c_frameBuffer.drawBitmap(resource, boca.src_rect(ms), boca.dst_rect(), null);
                c_frameBuffer.drawBitmap(resource, oreja_izda.src_rect(ms), oreja_izda.dst_rect(), null);
                c_frameBuffer.drawBitmap(resource, oreja_dcha.src_rect(ms), oreja_dcha.dst_rect(), null);
                c_frameBuffer.drawBitmap(resource, antena_izda.src_rect(ms), antena_izda.dst_rect(), null);
                c_frameBuffer.drawBitmap(resource, antena_dcha.src_rect(ms), antena_dcha.dst_rect(), null);
            } catch (Exception e) {
            }
        }

        /**
         * Forwards only the three known states, with one shared time, so all parts start their
         * mood timers together.
         */
        public void set_estado(String est, long t_ref) {
            if ((est.equals(FELIZ)) || (est.equals(TRISTE)) || (est.equals(NORMAL))) {
                cuerpo.set_estado(est, t_ref);
                ojos.set_estado(est, t_ref);
                boca.set_estado(est, t_ref);
                oreja_izda.set_estado(est, t_ref);
                oreja_dcha.set_estado(est, t_ref);
                antena_izda.set_estado(est, t_ref);
                antena_dcha.set_estado(est, t_ref);
            }
        }
    }

    /**
     * Two alternative source regions and one destination; color selects which source getSrc hands
     * out.
     */
    public class Sombra {
        public String color;
        private Rect verde;
        private Rect roja;
        private Rect dst;

        Sombra(Rect src_verde, Rect src_roja, Rect dst_r) {
            color = "ninguna";
            verde = new Rect(src_verde);
            roja = new Rect(src_roja);
            dst = new Rect(dst_r);
        }

        /**
         * Returns the green rect for "verde", the red one for "roja" and null for anything else,
         * including the initial "ninguna", so callers must handle null.
         */
        public Rect getSrc() {
            if (color.equals("verde")) {
                return verde;
            } else if (color.equals("roja")) {
                return roja;
            }
            return null;
        }

        public Rect getDst() {
            return dst;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public class Banderita {
        private static final long T_PARCIAL = 200;
        private static final long T_BLINK = 2000;
        public String nombre;
        private Rect src_rect, diana;
        private String color;
        public Rect dst_rect;
        private long t_ref;
        private long t_ref_parcial;
        private boolean blanca;

        Banderita(String n, String c, Rect dianita, long ref) {
            nombre = n;
            color = c;
            diana = new Rect(dianita);
            t_ref = ref;
            blanca = false;
            t_ref_parcial = t_ref;

            // Only "verde" and "rojo" set src_rect; any other color leaves it null.
            if (color.equals("verde")) {
                src_rect = new Rect(0, 550, 49, 599);
            }
            if (color.equals("rojo")) {
                src_rect = new Rect(50, 550, 99, 599);
            }
            // dst_rect starts as a copy of the target, and its top is the key append_banderita
            // sorts by.
            dst_rect = new Rect(diana);
        }

        // Blinks white during the first T_BLINK ms
        public Rect getSrc_rect(long ms_ref) {
            // With T_PARCIAL at 200, the white frame toggles each time more than 200 ms has
            // passed, about ten toggles in the 2000 ms window; e.g. at 250 ms the first toggle
            // turns it white.
            if ((ms_ref - t_ref) > T_BLINK) {
                return src_rect;
            } else {
                if ((ms_ref - t_ref_parcial) > T_PARCIAL) {
                    t_ref_parcial = ms_ref;
                    if (blanca) {
                        blanca = false;
                    } else {
                        blanca = true;
                    }
                }

                if (!blanca) {
                    return src_rect;
                } else {
                    if (color.equals("verde")) {
                        return new Rect(0, 600, 49, 649);
                    }
                    // Non-green flags get the right-hand white frame.
                    return new Rect(50, 600, 99, 649);
                }
            }
        }
    }


    /**
     * Mutable integer pair that Item uses for its target position.
     */
    public static class Coordenadas {
        protected int x;
        protected int y;

        Coordenadas(int x, int y) {
            set(x, y);
        }

        public void set(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }


    /**
     * A question target with a name, a 30x30 drawn rect and a larger touch rect, plus flags for
     * whether it was asked, answered and answered correctly.
     */
    public class Item {
        private static final int MARGEN = 21;
        public String nombre;
        public Rect diana_dst_rect;
        public Rect diana_pulsacion;
        protected boolean preguntada;
        protected boolean respondida;
        protected boolean acertada;
        private Coordenadas c_diana;

        Item() {
            nombre = "";
            c_diana = new Coordenadas(-1, -1);
            preguntada = false;
            respondida = false;
            acertada = false;
            diana_dst_rect = new Rect(0, 0, 0, 0);
            diana_pulsacion = new Rect(0, 0, 0, 0);
        }

        /**
         * Example: (100, 200) gives a drawn rect (100,200)-(130,230) and a touch rect
         * (79,179)-(151,251).
         */
        public void set_diana_coord(int x, int y) {
            c_diana.set(x, y);
            diana_dst_rect.set(c_diana.x, c_diana.y, c_diana.x + 30, c_diana.y + 30);
            // Touch area is the target enlarged by MARGEN on each side
            diana_pulsacion.set(c_diana.x - MARGEN, c_diana.y - MARGEN,
                    c_diana.x + 30 + MARGEN, c_diana.y + 30 + MARGEN);
        }

        /**
         * Recording an answer also marks the item as asked and answered, whatever the result.
         */
        public void set_acertada(boolean bool) {
            acertada = bool;
            preguntada = true;
            respondida = true;
        }

        /**
         * Draws the name in white 18 px text at (30, 760) on the shared canvas and marks the item
         * as asked; it needs font and c_frameBuffer from inicializa.
         */
        public void texto() {
            Paint pincel = new Paint();
            pincel.setTypeface(font);
            pincel.setTextSize(18);
            pincel.setTextAlign(Paint.Align.LEFT);
            pincel.setColor(Color.WHITE);
            c_frameBuffer.drawText(nombre, 30, 760, pincel);
            preguntada = true;
        }
    }


    /**
     * An animated target whose current frame is a public mutable rect.
     */
    public class Diana {
        public Rect rect;
        private final long MS_CAMBIO;
        private long t_ref;
        public boolean pulsada;

        Diana() {
            MS_CAMBIO = 600;
            rect = new Rect(0, 325, 50, 375);
            t_ref = System.currentTimeMillis();
            pulsada = false;
        }

        // Cycles through the four animation frames every MS_CAMBIO ms
        public Rect get_rect(long ms_ref) {
            // Frame tops go 325, 375, 425, 475 and back to 325, each shown for just over 600 ms; a
            // top outside these values leaves the frame unchanged, and the same Rect instance is
            // returned every time, so callers see it change later.
            if ((ms_ref - t_ref) > MS_CAMBIO) {
                t_ref = ms_ref;
                if (rect.top == 325) {
                    rect.set(0, 375, 50, 425);
                } else if (rect.top == 375) {
                    rect.set(0, 425, 50, 475);
                } else if (rect.top == 425) {
                    rect.set(0, 475, 50, 525);
                } else if (rect.top == 475) {
                    rect.set(0, 325, 50, 375);
                }
            }
            return rect;
        }
    }
}
