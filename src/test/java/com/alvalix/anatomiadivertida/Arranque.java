package com.alvalix.anatomiadivertida;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: the launcher activity from the manifest, and
 * prints what its splash screen shows. Not a test; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {
    @Test
    public void arranca() {
        Activity portada = Anfitrion.arranca().get();
        System.out.println(portada.getClass().getSimpleName() + "\n  "
                + ((TextView) portada.findViewById(R.id.textView_portada_top)).getText() + "\n  "
                + ((TextView) portada.findViewById(R.id.textView_portada_bottom)).getText());
    }
}
