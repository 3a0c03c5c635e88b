/*
 * Checks the game's rules by calling the app's own classes directly, with the app launched before
 * each test so its statics exist. The rules covered are the flag order, the flag's blink, the
 * target's size and touch margin, and the target's frame timing. Also covered are the figure's
 * moods, the dancer's path and turn, the speech gate and the asset sizes. Times are passed in as
 * milliseconds, so results depend only on the offsets given.
 */
package com.alvalix.anatomiadivertida;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.SparseArray;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the game rests on, each group through the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class ReglasTest {
    private AnatomiaActivity app;

    @Before
    public void arranca() {
        // Launching the app creates the statics, such as `smtts`, that several tests use.
        app = (AnatomiaActivity) Anfitrion.arranca().get();
    }

    @Test
    public void lasBanderitasQuedanOrdenadasPorTop() {
        // A fresh list keeps flags from the launch out of the ordering check.
        AnatomiaActivity.banderitas = new SparseArray<>();
        // Flags are appended with tops 300, 100, 200, 100 and 400 and come out sorted by top. Of
        // the two with top 100, `b3`, appended later, ends up ahead of `b1`.
        int[] tops = {300, 100, 200, 100, 400};
        for (int i = 0; i < tops.length; i++) {
            AnatomiaActivity.append_banderita(app.new Banderita("b" + i, "verde", new Rect(0, tops[i], 30, tops[i] + 30), 0));
        }
        String orden = "";
        for (int i = 0; i < AnatomiaActivity.banderitas.size(); i++) orden += AnatomiaActivity.banderitas.get(i).nombre;
        assertEquals("b3b1b2b0b4", orden);
    }

    @Test
    public void laBanderitaParpadeaEnBlancoDosSegundos() {
        AnatomiaActivity.Banderita verde = app.new Banderita("v", "verde", new Rect(), 1000);
        AnatomiaActivity.Banderita roja = app.new Banderita("r", "rojo", new Rect(), 1000);
        // Both flags were created at time 1000. The green one shows its normal row at 1100, the
        // white row (top 600) at 1201 and 1300, and its normal row again at 1402. The red one is
        // white at 1201 and back to normal by 3001.
        assertEquals(new Rect(0, 550, 49, 599), verde.getSrc_rect(1100));
        assertEquals(new Rect(0, 600, 49, 649), verde.getSrc_rect(1201));
        assertEquals(new Rect(0, 600, 49, 649), verde.getSrc_rect(1300));
        assertEquals(new Rect(0, 550, 49, 599), verde.getSrc_rect(1402));
        assertEquals(new Rect(50, 600, 99, 649), roja.getSrc_rect(1201));
        assertEquals(new Rect(50, 550, 99, 599), roja.getSrc_rect(3001));
    }

    @Test
    public void elItemTieneDianaDe30YZonaDeToqueConMargen() {
        AnatomiaActivity.Item item = app.new Item();
        // The target is 30x30 at (100,200), and its touch zone reaches 21 px beyond it on each
        // side, giving (79,179) to (151,251). `Rect.contains` excludes the right and bottom edges,
        // so 150 is inside and 151 is not.
        item.set_diana_coord(100, 200);
        assertEquals(new Rect(100, 200, 130, 230), item.diana_dst_rect);
        assertEquals(new Rect(79, 179, 151, 251), item.diana_pulsacion);
        assertTrue(item.diana_pulsacion.contains(150, 250));
        assertFalse(item.diana_pulsacion.contains(151, 200));
        // `set_acertada(false)` marks the item as asked and answered but not hit.
        item.set_acertada(false);
        assertTrue(item.preguntada && item.respondida && !item.acertada);
    }

    @Test
    public void laDianaCambiaDeCuadroCada600ms() {
        AnatomiaActivity.Diana diana = app.new Diana();
        // `t` is taken one second ahead. The frame's top stays 375 through `t+600`, is 425 at
        // `t+601`, 475 at `t+1202` and 325 at `t+1803`.
        long t = System.currentTimeMillis() + 1000;
        assertEquals(375, diana.get_rect(t).top);
        assertEquals(375, diana.get_rect(t + 600).top);
        assertEquals(425, diana.get_rect(t + 601).top);
        assertEquals(475, diana.get_rect(t + 1202).top);
        assertEquals(325, diana.get_rect(t + 1803).top);
    }

    @Test
    public void elMunequitoSePoneFelizOTristeYVuelveANormal() {
        AnatomiaActivity.Munequito munequito = new AnatomiaActivity.Munequito();
        Bitmap grafs = AnatomiaActivity.carga_bitmap_from_assets(app, "grafs.png");
        long t = System.currentTimeMillis();
        munequito.set_estado("feliz", t);
        // The happy and sad faces draw from different source rects of `grafs.png`. By 4001 ms
        // after the mood was set, neither of them is drawn.
        assertTrue(dibuja(munequito, grafs, t + 10).contains("Rect(100, 225 - 174, 274)"));
        munequito.set_estado("triste", t);
        String triste = dibuja(munequito, grafs, t + 10);
        assertTrue(triste.contains("Rect(100, 275 - 174, 324)"));
        assertTrue(triste.contains("Rect(200, 350 - 299, 449)") && triste.contains("Rect(200, 450 - 299, 549)"));
        String despues = dibuja(munequito, grafs, t + 4001);
        assertFalse(despues.contains("Rect(100, 275 - 174, 324)") || despues.contains("Rect(100, 225 - 174, 274)"));
    }

    @Test
    public void elBailarinVaYVieneYElMusculosSeDaLaVuelta() throws Exception {
        // Only `create()` runs, which is enough for the menu's static `musculos` dancer to exist.
        Robolectric.buildActivity(MenuActivity.class).create();
        Object musculos = Anfitrion.estatico(MenuActivity.class, "musculos");
        Method src = musculos.getClass().getDeclaredMethod("getR_src", long.class);
        src.setAccessible(true);
        long t = System.currentTimeMillis();
        String lefts = "";
        // Samples the source rect every 200 ms for nine steps and keeps `left/100`, giving the
        // back-and-forth sequence `"101234321"`.
        for (int i = 1; i <= 9; i++) lefts += ((Rect) src.invoke(musculos, t + i * 200)).left / 100;
        assertEquals("101234321", lefts);
        // The top jumps from 250 to 1250 by 4200 ms and is back to 250 at 8400 ms, which is the
        // turn that the menu test waits for.
        assertEquals(250, ((Rect) src.invoke(musculos, t + 2000)).top);
        assertEquals(1250, ((Rect) src.invoke(musculos, t + 4200)).top);
        assertEquals(1499, ((Rect) src.invoke(musculos, t + 4400)).bottom);
        assertEquals(250, ((Rect) src.invoke(musculos, t + 8400)).top);
    }

    @Test
    public void hablaTextoNoHablaSinSonidoNiAntesDeEstarListo() {
        // Speech is refused while the sound is off and while the engine is not loaded, and nothing
        // reaches the engine in either case. With both set, the text is spoken lowercased:
        // `"Hola"` becomes `"hola"`.
        AnatomiaActivity.sonido = false;
        assertFalse(AnatomiaActivity.smtts.hablaTexto("hola"));
        AnatomiaActivity.sonido = true;
        AnatomiaActivity.smtts.carga_tts_OK = false;
        assertFalse(AnatomiaActivity.smtts.hablaTexto("hola"));
        assertTrue(Anfitrion.hablados().isEmpty());
        AnatomiaActivity.smtts.carga_tts_OK = true;
        assertTrue(AnatomiaActivity.smtts.hablaTexto("Hola"));
        assertEquals("hola", Anfitrion.hablados().get(0));
    }

    @Test
    public void seCarganLasImagenesYNadaSiFaltaElFichero() {
        // Each entry pairs an asset with its expected width and height. The whole string is
        // compared, so a failure names the file.
        String[] imagenes = {"pista.png 480x800", "esqueleto.png 480x800", "musculos_front.png 480x800",
                "musculos_back.png 480x800", "vascular.png 480x800", "organos.png 480x800", "grafs.png 330x650",
                "grafs_baile.png 500x1500", "sombra_esqueleto.png 250x50", "sombra_organos.png 290x65",
                "sombra_musculos.png 440x142", "sombra_vascular.png 300x75", "altavoz.png 150x141",
                "no_altavoz.png 150x141", "acierto.png 32x32", "fallo.png 32x32"};
        for (String imagen : imagenes) {
            Bitmap bmp = AnatomiaActivity.carga_bitmap_from_assets(app, imagen.split(" ")[0]);
            assertEquals(imagen, imagen.split(" ")[0] + " " + bmp.getWidth() + "x" + bmp.getHeight());
        }
        // A missing image gives null and a missing sound gives 0, rather than an exception.
        assertNull(AnatomiaActivity.carga_bitmap_from_assets(app, "no_existe.png"));
        assertEquals(0, AnatomiaActivity.carga_sonido(app, "no_existe.ogg"));
    }

    private static String dibuja(AnatomiaActivity.Munequito munequito, Bitmap grafs, long ms) {
        // A fresh 480x800 canvas becomes the frame buffer, so the description holds only this one
        // draw.
        AnatomiaActivity.c_frameBuffer = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        munequito.dibuja(grafs, ms);
        return Anfitrion.lienzo().getDescription();
    }
}
