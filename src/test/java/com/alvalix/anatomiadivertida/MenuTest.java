/*
 * Checks the splash texts and the step from the splash to the menu. Also checks the first menu
 * frame with its dancers and looping music, and that the speaker toggles `sonido` and the music
 * both in the menu and in a quiz. A muted, paused player is released when the app starts again.
 * Ads are counted by log entries under `"InterstitialAd"`: at least one appears after a few quiz
 * round trips, and none are added once they are turned off.
 */
package com.alvalix.anatomiadivertida;

import static com.alvalix.anatomiadivertida.Anfitrion.hablados;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The splash, the menu, the sound switch and the ads. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Test
    public void portadaMuestraNombreYVersionYUnToqueAbreElMenu() {
        Activity portada = Anfitrion.arranca().get();
        assertSame(PortadaActivity.class, portada.getClass());
        assertEquals("Anatomía Divertida",
                ((TextView) portada.findViewById(R.id.textView_portada_top)).getText().toString());
        assertEquals("Versión 1.0 © AJC 2018",
                ((TextView) portada.findViewById(R.id.textView_portada_bottom)).getText().toString());

        Anfitrion.toca(portada.findViewById(R.id.relativeLayout_portada), 240, 400);
        // A touch on the splash must start the menu and finish the splash itself.
        assertEquals(MenuActivity.class.getName(),
                shadowOf(portada).getNextStartedActivity().getComponent().getClassName());
        assertTrue(portada.isFinishing());
    }

    @Test
    public void menuDibujaLaPistaYLosBailarinesConMusica() {
        Anfitrion.Menu menu = Anfitrion.menu();
        // `musica` is the player created while the menu was being set up.
        assertTrue(Anfitrion.musica.isPlaying());
        assertTrue(Anfitrion.musica.isLooping());
        // The frame is drawn on another thread, so the test waits until more than two texts reach
        // the canvas.
        Anfitrion.espera("the menu to be drawn", () -> Anfitrion.lienzo().getTextHistoryCount() > 2);
        menu.controller.pause();
        assertTrue(Anfitrion.dibujados(60, 725).startsWith(menu.controller.get().getString(R.string.pulsa_en_bailongo)));
        String dibujo = Anfitrion.lienzo().getDescription();
        // The expected strings follow the format that `Anfitrion.trozo` builds: the top-left
        // corner, then the height and width of the destination rect.
        assertTrue(dibujo.contains("Bitmap at (90,31) with height=312 and width=119 taken from Rect("));
        assertTrue(dibujo.contains("Bitmap at (300,312) with height=312 and width=119 taken from Rect("));
    }

    @Test
    public void elAltavozApagaYEnciendeElSonido() {
        Anfitrion.Menu menu = Anfitrion.menu();
        // The tap at (400,200) lands on the speaker, turning `sonido` off and stopping the music.
        Anfitrion.toca(menu.vista, 400, 200);
        assertFalse(AnatomiaActivity.sonido);
        assertFalse(Anfitrion.musica.isPlaying());

        Anfitrion.Quiz quiz = menu.abre(300, 100);
        // A text at (30,760) means the quiz has put up a question. Because the sound is off,
        // nothing should have been spoken by the time the quiz closes.
        Anfitrion.espera("a question", () -> Anfitrion.dibujados(30, 760).length() > 0);
        quiz.cierra();
        assertTrue(hablados().isEmpty());

        Anfitrion.toca(menu.vista, 400, 200);
        assertTrue(AnatomiaActivity.sonido);
        assertTrue(Anfitrion.musica.isPlaying());

        // Muted when the menu is left, then the app is started again: the paused player is freed.
        Anfitrion.toca(menu.vista, 400, 200);
        // The reference is kept before restarting, because the next player's creation overwrites
        // `musica`.
        MediaPlayer callada = Anfitrion.musica;
        menu.controller.pause();
        Anfitrion.menu().controller.pause();
        // `END` is the state a player reaches once it has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(callada).getState());
    }

    @Test
    public void anunciosTrasVolverDeUnQuizHastaQueSeQuitan() {
        Anfitrion.Menu menu = Anfitrion.menu();
        // Makes up to 20 round trips and stops as soon as one ad has been logged. If none appear,
        // the count stays 0 and the assertion fails.
        for (int i = 0; i < 20 && anuncios() == 0; i++) vuelveDeUnQuiz(menu);
        assertEquals(1, anuncios());

        // The tap at (50,50) turns `anuncios` off. Ten more round trips must then leave the count
        // at 1.
        Anfitrion.toca(menu.vista, 50, 50);
        assertFalse(AnatomiaActivity.anuncios);
        for (int i = 0; i < 10; i++) vuelveDeUnQuiz(menu);
        assertEquals(1, anuncios());
        menu.controller.pause();
    }

    private static void vuelveDeUnQuiz(Anfitrion.Menu menu) {
        Anfitrion.Quiz quiz = menu.abre(300, 100);
        quiz.cierra();
    }

    private static int anuncios() {
        // Each `InterstitialAd.show()` writes one info log under this tag.
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }
}
