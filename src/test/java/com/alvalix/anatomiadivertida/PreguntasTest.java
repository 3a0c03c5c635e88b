/*
 * Plays every quiz from the dancer that opens it. The first question is hit, the second missed and
 * the rest hit, so each run ends with `total-1` hits and one miss. Each run checks the class and
 * item count, the spoken feedback, the flag colours, the drawn counters and the result code. On
 * return, the menu must draw the quiz's shadow in red, or in green when everything was hit. One
 * test also checks that a frame does not draw while a tap holds the surface's lock.
 */
package com.alvalix.anatomiadivertida;

import static com.alvalix.anatomiadivertida.Anfitrion.dibujados;
import static com.alvalix.anatomiadivertida.Anfitrion.hablados;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each quiz opened from its dancer on the menu, played, and its shadow on return. */
@RunWith(RobolectricTestRunner.class)
public class PreguntasTest {
    /**
     * Source rects, in the graphics sheet, of the green and red flags outside their blink. The
     * same values appear in `ReglasTest`.
     */
    private static final Rect VERDE = new Rect(0, 550, 49, 599);
    private static final Rect ROJA = new Rect(50, 550, 99, 599);

    @Test
    public void esqueleto() {
        // Each dancer is reached at its own point and gives a fixed item count: here (150,50)
        // opens the skeleton with 22 items.
        juega(Anfitrion.menu(), 150, 50, EsqueletoActivity.class, 22, AnatomiaActivity.sombra_esqueleto);
    }

    @Test
    public void musculosDeFrenteYDeEspalda() {
        Anfitrion.Menu menu = Anfitrion.menu();
        Object bailarin = Anfitrion.estatico(MenuActivity.class, "musculos");
        // The muscle shadows are checked separately, so no `sombra` is passed in.
        juega(menu, 200, 450, MusculosFrontActivity.class, 15, null);
        assertEquals("roja", AnatomiaActivity.sombra_musculos_front.color);
        // The same point opens the back muscles only once the dancer has turned, which is read
        // from its private `front` field.
        Anfitrion.espera("the muscles dancer to turn its back", () -> !frente(bailarin));
        juega(menu, 200, 450, MusculosBackActivity.class, 9, null);
        assertEquals("roja", AnatomiaActivity.sombra_musculos_back.color);
        menu.controller.pause();
    }

    @Test
    public void vascular() {
        juega(Anfitrion.menu(), 50, 400, VascularActivity.class, 21, AnatomiaActivity.sombra_vascular);
    }

    @Test
    public void unToqueYUnFotogramaNoSeCruzan() throws InterruptedException {
        Anfitrion.Menu menu = Anfitrion.menu();
        Anfitrion.Quiz quiz = menu.abre(50, 400);
        quiz.pregunta();
        // onTouchEvent holds the view's lock while it reads the items and adds a flag.
        synchronized (quiz.vista) {
            // Had the frame loop drawn without the view's lock, at least one text would have been
            // added to the canvas during the 400 ms sleep.
            int textos = Anfitrion.lienzo().getTextHistoryCount();
            Thread.sleep(400);
            assertEquals(textos, Anfitrion.lienzo().getTextHistoryCount());
        }
        quiz.cierra();
        menu.controller.pause();
    }

    @Test
    public void organos() {
        juega(Anfitrion.menu(), 300, 100, OrganosActivity.class, 8, AnatomiaActivity.sombra_organos);
    }

    @Test
    public void sombraVerdeCuandoTodoEsAcertado() {
        Anfitrion.Menu menu = Anfitrion.menu();
        Anfitrion.Quiz quiz = menu.abre(300, 100);
        AnatomiaActivity.Item item;
        while ((item = quiz.pregunta()) != null) quiz.acierta(item);
        quiz.cierra();
        assertEquals("verde", AnatomiaActivity.sombra_organos.color);
        dibujaSombra(menu, AnatomiaActivity.sombra_organos);
    }

    /**
     * Opens the quiz behind the dancer at (x,y); hits the first question, misses the second, hits
     * the rest, and checks what is spoken, flagged, counted and drawn, then returns to the menu.
     */
    private static void juega(Anfitrion.Menu menu, int x, int y, Class<? extends Activity> clase,
                              int total, AnatomiaActivity.Sombra sombra) {
        Anfitrion.Quiz quiz = menu.abre(x, y);
        assertSame(clase, quiz.controller.get().getClass());
        assertEquals(total, quiz.items.size());

        // `antes` marks where the speech list stood before the tap, so only speech caused by this
        // answer is checked.
        AnatomiaActivity.Item primero = quiz.pregunta();
        int antes = hablados().size();
        quiz.acierta(primero);
        assertTrue(primero.respondida && primero.acertada);
        assertTrue(hablados().subList(antes, hablados().size()).contains("¡bien!"));
        assertFalse(hablados().subList(antes, hablados().size()).contains("¡mal!"));
        // The flag is read 5 s ahead, past the 2 s blink, to get its settled colour.
        assertEquals(VERDE, bandera(primero.nombre).getSrc_rect(System.currentTimeMillis() + 5000));

        AnatomiaActivity.Item segundo = quiz.pregunta();
        antes = hablados().size();
        quiz.falla(segundo);
        assertTrue(segundo.respondida && !segundo.acertada);
        assertTrue(hablados().subList(antes, hablados().size()).contains("¡mal!"));
        assertEquals(ROJA, bandera(segundo.nombre).getSrc_rect(System.currentTimeMillis() + 5000));

        AnatomiaActivity.Item item;
        while ((item = quiz.pregunta()) != null) quiz.acierta(item);
        // Every item must have left exactly one flag behind.
        assertEquals(total, AnatomiaActivity.banderitas.size());
        String preguntas = dibujados(30, 760);
        for (int i = 0; i < total; i++) {
            // Each name must be drawn at (30,760) followed by `|` and spoken lowercased after `",
            // "`.
            assertTrue(quiz.items.get(i).nombre + " not in " + preguntas, preguntas.contains(quiz.items.get(i).nombre + "|"));
            assertTrue(hablados().contains(", " + quiz.items.get(i).nombre.toLowerCase()));
        }
        // The last values drawn at these two points must be the hits, `total-1`, and the misses,
        // 1. For the skeleton that is 21 and 1.
        assertTrue(dibujados(336, 47).endsWith("|" + (total - 1) + "|"));
        assertTrue(dibujados(426, 47).endsWith("|1|"));
        assertEquals(Activity.RESULT_OK, shadowOf(quiz.controller.get()).getResultCode());

        quiz.cierra();
        // With a miss, the returned shadow must be red.
        if (sombra != null) {
            assertEquals("roja", sombra.color);
            dibujaSombra(menu, sombra);
        }
    }

    private static AnatomiaActivity.Banderita bandera(String nombre) {
        // Searches linearly by name and returns the first match. The test fails when no flag
        // carries that name.
        for (int i = 0; i < AnatomiaActivity.banderitas.size(); i++) {
            if (AnatomiaActivity.banderitas.get(i).nombre.equals(nombre)) return AnatomiaActivity.banderitas.get(i);
        }
        throw new AssertionError("no flag for " + nombre);
    }

    private static void dibujaSombra(Anfitrion.Menu menu, AnatomiaActivity.Sombra sombra) {
        // Waiting for two more texts makes sure at least one full frame was drawn after the result
        // came back. The canvas is then read after the pause.
        String trozo = Anfitrion.trozo(sombra.getSrc(), sombra.getDst());
        int textos = Anfitrion.lienzo().getTextHistoryCount();
        Anfitrion.espera("two menu frames", () -> Anfitrion.lienzo().getTextHistoryCount() > textos + 1);
        menu.controller.pause();
        assertTrue(Anfitrion.lienzo().getDescription().contains(trozo));
    }

    private static boolean frente(Object bailarin) {
        // Reads the private `front` flag by reflection. `getDeclaredField` needs the field to be
        // declared on the dancer's own class.
        try {
            java.lang.reflect.Field front = bailarin.getClass().getDeclaredField("front");
            front.setAccessible(true);
            return front.getBoolean(bailarin);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
