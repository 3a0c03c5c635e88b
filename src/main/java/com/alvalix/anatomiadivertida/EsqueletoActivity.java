/*
 * Runs a quiz that names a bone of the skeleton and scores whether the player taps its spot on the
 * drawing. onCreate builds the 22 items, each with a name and target coordinates; onResume loads
 * the bitmaps and sound and installs a MySurfaceView, whose surfaceCreated starts a
 * MySurfaceThread. That thread rebuilds the off-screen frame buffer at most ten times a second,
 * picks a random unasked item, speaks its name and redraws the score, while onTouchEvent checks
 * each tap against the pending item and records the answer. Both lock the same view, so a tap is
 * never handled in the middle of a frame. onPause stops and joins the thread, then frees what
 * onResume loaded.
 */
package com.alvalix.anatomiadivertida;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import java.util.Random;

public class EsqueletoActivity extends AnatomiaActivity {
    /**
     * The static fields are shared by the activity, the view and the thread, and onCreate and
     * onResume overwrite them each time they run.
     */
    private static Context context;
	private static Paint p_puntuacion;
	private static MySurfaceThread thread;
	/**
	 * Set by dibuja_preguntas once every item has been asked; the thread then draws one last frame
	 * and stops.
	 */
	private static boolean preguntadas_todas;
	private static int tap_snd;
	private static Bitmap b_grafs;
	private static Bitmap b_esqueleto;
	private static Bitmap b_acierto;
	private static Bitmap b_fallo;
	/**
	 * Keyed 0 to 21 in the order of carga_esqueleto's names, so get(i) for i below size() walks
	 * every item.
	 */
	private static SparseArray<Item> esqueleto;
	private static Munequito munequito;
    /*==============================================================================================
    El metodo onCreate de la actividad
    ==============================================================================================*/
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// onResume loads the sound and asset bitmaps through this static reference.
		context = this;
        carga_esqueleto();
        munequito = new Munequito();
        preguntadas_todas = false;
        p_puntuacion = new Paint();
        p_puntuacion.setTypeface(font);
        p_puntuacion.setTextSize(48);
        p_puntuacion.setTextAlign(Paint.Align.LEFT);
		// Each activity instance starts with no flags to draw.
		banderitas = new SparseArray<>();
		// Nothing in this code sets another result, so the caller receives RESULT_OK whenever this
		// activity finishes.
		setResult(RESULT_OK);
	}
    /*==============================================================================================
    El metodo onResume de la actividad
    ==============================================================================================*/
    @Override protected void onResume() {
		super.onResume();
		if (sonido)
			tap_snd = carga_sonido(context, "tap.ogg");
		// The bitmaps are reloaded on every resume because onPause recycles them.
		b_grafs = carga_bitmap_from_assets(context, "grafs.png");
		b_esqueleto = carga_bitmap_from_assets(context, "esqueleto.png");
		b_acierto = carga_bitmap_from_assets(context, "acierto.png");
		b_fallo = carga_bitmap_from_assets(context, "fallo.png");
		// A new view brings a new surface, and its surfaceCreated starts a fresh thread.
		setContentView(new MySurfaceView(context));
	}

    /*==============================================================================================
    El metodo onPause de la actividad
    ==============================================================================================*/
    @Override protected void onPause() {
        super.onPause();
		// The thread is stopped and joined before the bitmaps below are recycled, so no frame is
		// still drawing with them when they are freed.
		if (thread != null) {
			boolean retry = true;
			thread.setRunning(false);
			while (retry) {
				try {
					thread.join();
				} catch (InterruptedException ignored) {
				}
				// Only one join is attempted; an interrupt ends the wait without another try.
				retry = false;
			}
		}
		if (sonido)
			if (soundPool != null)
				soundPool.unload(tap_snd);
		if (b_grafs != null)
			b_grafs.recycle();
		if (b_esqueleto != null)
			b_esqueleto.recycle();
		if (b_acierto != null)
			b_acierto.recycle();
		if (b_fallo != null)
			b_fallo.recycle();
		if (smtts != null)
			smtts.calla();
	}

	/*==============================================================================================
	Carga la lista de nombres de las regiones del esqueleto
	==============================================================================================*/
	private void carga_esqueleto() {
		esqueleto = new SparseArray<>();
		// The array order fixes each item's key, and so the order every loop over esqueleto visits
		// the items.
		String[] nombres = new String[22];
		nombres[0] = getResources().getString(R.string.parietal);
		nombres[1] = getResources().getString(R.string.frontal);
		nombres[2] = getResources().getString(R.string.maximilar_superior);
		nombres[3] = getResources().getString(R.string.maximilar_inferior);
		nombres[4] = getResources().getString(R.string.clavicula);
		nombres[5] = getResources().getString(R.string.esternon);
		nombres[6] = getResources().getString(R.string.humero);
		nombres[7] = getResources().getString(R.string.costillas);
		nombres[8] = getResources().getString(R.string.radio);
		nombres[9] = getResources().getString(R.string.cubito);
		nombres[10] = getResources().getString(R.string.carpos);
		nombres[11] = getResources().getString(R.string.metacarpos);
		nombres[12] = getResources().getString(R.string.falanges_de_la_mano);
		nombres[13] = getResources().getString(R.string.isquion);
		nombres[14] = getResources().getString(R.string.pubis);
		nombres[15] = getResources().getString(R.string.femur);
		nombres[16] = getResources().getString(R.string.rotula);
		nombres[17] = getResources().getString(R.string.perone);
		nombres[18] = getResources().getString(R.string.tibia);
		nombres[19] = getResources().getString(R.string.huesos_del_tarso);
		nombres[20] = getResources().getString(R.string.metatarsos);
		nombres[21] = getResources().getString(R.string.falanges_del_pie);
		Item item;
		for (int i = 0; i < nombres.length; i++) {
			item = new Item();
			item.nombre = nombres[i];
            // Coordinates are matched by name text, not by index: a name whose text equals an
            // earlier branch's takes that branch's coordinates, and a name matching none gets no
            // set_diana_coord call. For example the femur item gets (360, 469).
            if (nombres[i].equals(getResources().getString(R.string.parietal)))
                item.set_diana_coord(105, 16);
            else if (nombres[i].equals(getResources().getString(R.string.frontal)))
                item.set_diana_coord(300, 47);
            else if (nombres[i].equals(getResources().getString(R.string.maximilar_superior)))
                item.set_diana_coord(330, 109);
            else if (nombres[i].equals(getResources().getString(R.string.maximilar_inferior)))
                item.set_diana_coord(360, 156);
            else if (nombres[i].equals(getResources().getString(R.string.clavicula)))
                item.set_diana_coord(120, 109);
            else if (nombres[i].equals(getResources().getString(R.string.esternon)))
                item.set_diana_coord(360, 219);
            else if (nombres[i].equals(getResources().getString(R.string.humero)))
                item.set_diana_coord(75, 187);
            else if (nombres[i].equals(getResources().getString(R.string.costillas)))
                item.set_diana_coord(75, 250);
            else if (nombres[i].equals(getResources().getString(R.string.radio)))
                item.set_diana_coord(45, 297);
            else if (nombres[i].equals(getResources().getString(R.string.cubito)))
                item.set_diana_coord(90, 328);
            else if (nombres[i].equals(getResources().getString(R.string.carpos)))
                item.set_diana_coord(375, 281);
            else if (nombres[i].equals(getResources().getString(R.string.metacarpos)))
                item.set_diana_coord(405, 328);
            else if (nombres[i].equals(getResources().getString(R.string.falanges_de_la_mano)))
                item.set_diana_coord(420, 406);
            else if (nombres[i].equals(getResources().getString(R.string.isquion)))
                item.set_diana_coord(90, 437);
            else if (nombres[i].equals(getResources().getString(R.string.pubis)))
                item.set_diana_coord(225, 406);
			else if (nombres[i].equals(getResources().getString(R.string.femur)))
				item.set_diana_coord(360, 469);
			else if (nombres[i].equals(getResources().getString(R.string.rotula)))
				item.set_diana_coord(90, 516);
			else if (nombres[i].equals(getResources().getString(R.string.perone)))
				item.set_diana_coord(345, 531);
			else if (nombres[i].equals(getResources().getString(R.string.tibia)))
				item.set_diana_coord(210, 531);
			else if (nombres[i].equals(getResources().getString(R.string.huesos_del_tarso)))
				item.set_diana_coord(120, 578);
			else if (nombres[i].equals(getResources().getString(R.string.metatarsos)))
				item.set_diana_coord(90, 625);
			else if (nombres[i].equals(getResources().getString(R.string.falanges_del_pie)))
                item.set_diana_coord(330, 609);
			// Appending with rising keys 0 to 21 keeps the keys dense, which the get(i) loops
			// elsewhere rely on.
			esqueleto.append(i, item);
		}
    }
    /*==============================================================================================
    La clase que define el SurfaceView
    ==============================================================================================*/
    private class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {
		/*==========================================================================================
		El constructor
		==========================================================================================*/
        public MySurfaceView(Context ctx) {
			super(ctx);
			SurfaceHolder sh = getHolder();
			// Registering the callback is what makes surfaceCreated start the render thread.
			sh.addCallback(this);
		}
	    /*==========================================================================================
	    La funcion gestora del evento de creacion del SurfaceView
	    ==========================================================================================*/
		public void surfaceCreated(SurfaceHolder sh) {
			// Replaces the static thread each time a surface is created.
			thread = new MySurfaceThread(getHolder(), this);
			thread.setRunning(true);
			thread.start();
		}
	    /*==========================================================================================
	    La funcion gestora del evento de cambio del SurfaceView
	    ==========================================================================================*/
		public void surfaceChanged(SurfaceHolder sh, int format, int width, int height) {
		}
	    /*==========================================================================================
	    La funcion gestora del evento de destruccion del SurfaceView
	    ==========================================================================================*/
		public void surfaceDestroyed(SurfaceHolder sh) {
			// Only clears the flag; onPause does the join.
			if (thread != null)
				if (thread.run)
					thread.setRunning(false);
		}
	    /*==========================================================================================
	    Dibuja el contenido del frameBuffer sobre el canvas
	    ==========================================================================================*/
		@Override public void onDraw(Canvas canvas) {
			// The thread calls this with the canvas it locked, which may be null, and the whole
			// inherited frameBuffer is scaled into dstRect.
			if (canvas == null)
				return;
			if (frameBuffer == null)
				return;
			if (dstRect == null)
				return;
			canvas.drawBitmap(frameBuffer, null, dstRect, null);
		}
	    /*==========================================================================================
	    La funcion gestora del evento de pulsacion
	    ==========================================================================================*/
		@Override public synchronized boolean onTouchEvent(final MotionEvent motionEvent) {
			// This method is synchronized on the view, the same monitor the thread holds while it
			// builds a frame, so an answer never changes halfway through a frame. Only ACTION_DOWN
			// counts as a tap.
			if (motionEvent.getAction() != MotionEvent.ACTION_DOWN)
				return false;
			sndpool(tap_snd);
			String s_color="";
			// Screen coordinates are scaled into frame-buffer coordinates; with a scaleX of 0.5, a
			// tap at x 400 becomes 200.
			int x = (int) (motionEvent.getX() * scaleX);
			int y = (int) (motionEvent.getY() * scaleY);
			// The pending item is the first one asked but not yet answered. If none is pending,
			// indice stays -1 and the tap only plays its sound.
			int indice = -1;
			for (int i=0; i<esqueleto.size(); i++) {
				if ((esqueleto.get(i).preguntada) && (!esqueleto.get(i).respondida)) {
					indice = i;
					break;
				}
			}
			long current = System.currentTimeMillis();
			if (indice >= 0) {
				// A hit is any point inside the item's diana_pulsacion rectangle; every other
				// point is a miss, and either way the item is answered by set_acertada.
				if (esqueleto.get(indice).diana_pulsacion.contains(x, y)) {
					esqueleto.get(indice).set_acertada(true);
					if (smtts != null)
						smtts.hablaTexto(getResources().getString(R.string.bien));
					s_color = "verde";
					// The same timestamp is passed to set_estado and to the new Banderita.
					munequito.set_estado("feliz", current);
				} else {
					if (smtts != null)
						smtts.hablaTexto(getResources().getString(R.string.mal));
					esqueleto.get(indice).set_acertada(false);
					s_color = "rojo";
					munequito.set_estado("triste", current);
				}
				// The flag goes into the item's diana_dst_rect, where its target was drawn, with
				// the colour chosen above.
				append_banderita(new Banderita(esqueleto.get(indice).nombre, s_color,
						esqueleto.get(indice).diana_dst_rect, current));
				return true;
			}
			return false;
		}
	}
    /*==============================================================================================
    Clase MySurfaceThread
    ==============================================================================================*/
    @SuppressLint("WrongCall")
    private class MySurfaceThread extends Thread {
        private SurfaceHolder sh;     				// SurfaceHolder del SurfaceView
        private MySurfaceView msv;    				// Referencia al SurfaceView
        /**
         * volatile, so a setRunning call from the UI thread is seen by the loop in run.
         */
        private volatile boolean run;          				// True si el thread esta en ejecucion
        private Diana diana;          				// El efecto de la diana
        private Random rand;          				// Generador de numeros aleatorios
		/**
		 * Starts at 0 and is changed only by dibuja_preguntas.
		 */
		private int i_actual;         				// El indice de la pregunta actual
		private int i_contador;       				// Contador
		/**
		 * Holds the result of the last hablaTexto call, so a name that was spoken is not spoken
		 * again on every frame.
		 */
		private boolean hablo;        				// True si S.M.T.T. esta hablando
		private long mseg;            				// El numero de milisegundos transcurridos
		private int mFramesPorSec;    				// Numero de cuadros por segundo
		private long mDelayFPS;       				// Delta entre dos cuadros
		private long mRefFPS;         				// Referencia en milisegundos desde el ultimo cuadro
        /*======================================================================================
        El constructor
        ======================================================================================*/
        public MySurfaceThread(SurfaceHolder surfaceHolder, MySurfaceView surfaceView) {
            sh = surfaceHolder;
            msv = surfaceView;
            run = false;
            diana = new Diana();
            rand = new Random();
			i_actual = 0;
			i_contador = 0;
			hablo = false;
			mFramesPorSec = 10;
			// 1000 / 10 gives a minimum gap of 100 ms between frames.
			mDelayFPS = 1000/mFramesPorSec;
			mRefFPS = 0;
        }
	    /*==========================================================================================
	    Establece si el thread esta en marcha o no
	    ==========================================================================================*/
        public void setRunning(boolean b) {
            run = b;
        }
	    /*==========================================================================================
	    El corazon del thread
	    ==========================================================================================*/
		@Override public void run() {
			Canvas c;
			// The loop spins without sleeping and draws only when mDelayFPS has passed since the
			// last frame: after a frame at 150 ms it skips at 230 (80 ms) and draws at 250 (100
			// ms).
			while (run) {
				// Clearing run here still lets this iteration draw, so the final answered state
				// reaches the screen before the loop ends.
				if (preguntadas_todas)
					run = false;
				mseg = System.currentTimeMillis();
				if (mseg - mRefFPS <  mDelayFPS)
					continue;
				mRefFPS = mseg;
				// Nothing is drawn until the inherited frame-buffer canvas exists.
				if (c_frameBuffer == null)
					continue;
				c = null;
				// Holding the view's monitor keeps onTouchEvent out while the frame is built.
				synchronized (msv) {
					try {
						c = sh.lockCanvas();
						// Each later draw paints over the earlier ones, so the order sets the
						// layering: black background, skeleton, targets, munequito, flags,
						// question, then score.
						c_frameBuffer.drawRGB(0, 0, 0);
                        if ((b_esqueleto != null) && (!b_esqueleto.isRecycled())) {
                            c_frameBuffer.drawBitmap(b_esqueleto, 0, 0, null);
                        }
                        dibuja_dianas(mseg);
                        if ((b_grafs != null) && (!b_grafs.isRecycled())) {
							munequito.dibuja(b_grafs, mseg);
                        }
						dibuja_banderitas();
						dibuja_preguntas();
						dibuja_aciertos_fallos();
                        // onDraw is called directly with the locked canvas, which is why the class
                        // suppresses the WrongCall lint check.
                        msv.onDraw(c);
					} finally {
						// A canvas is posted only if one was obtained, and a failure while posting
						// is ignored so the loop keeps running.
						if (c != null) {
				            try {
					            sh.unlockCanvasAndPost(c);
                            } catch (Exception ignored) {}
						}
					}
				}
			}
			// Stopping with the current question unanswered clears its asked mark. That lets it be
			// drawn and asked again once a new thread starts after resume. The thread does it
			// after its last frame, so no frame can ask another question in the meantime.
			if (!esqueleto.get(i_actual).respondida)
				esqueleto.get(i_actual).preguntada = false;
		}
		/*==========================================================================================
		Dibuja las banderitas
		==========================================================================================*/
		private void dibuja_banderitas() {
			// Each flag's source rect is taken for the current mseg; flags are skipped while
			// b_grafs is missing or recycled.
			for (int i=0; i<banderitas.size(); i++) {
				if ((b_grafs != null) && (!b_grafs.isRecycled())) {
					c_frameBuffer.drawBitmap(b_grafs, banderitas.get(i).getSrc_rect(mseg),
							banderitas.get(i).dst_rect, null);
				}
			}
		}
		/*==========================================================================================
		Dibuja los textos de los aciertos y fallos
		==========================================================================================*/
		private void dibuja_aciertos_fallos() {
			if ((b_acierto != null) && (!b_acierto.isRecycled()))
				c_frameBuffer.drawBitmap(b_acierto, 302, 16, null);
			if ((b_fallo != null) && (!b_fallo.isRecycled()))
				c_frameBuffer.drawBitmap(b_fallo, 392, 16, null);
			// Both counts are rebuilt from the items on every frame, and an unanswered item counts
			// in neither.
			int aciertos = 0;
			int fallos = 0;
			p_puntuacion.setColor(Color.GREEN);
			for (int i=0; i<esqueleto.size(); i++) {
				if (esqueleto.get(i).respondida) {
					if (esqueleto.get(i).acertada)
						aciertos++;
					else
						fallos++;
				}
			}
			// sombra_esqueleto turns red after the first miss and green only when all items are
			// answered correctly; in any other case its colour is left as it was.
			if (fallos > 0)
				sombra_esqueleto.color = "roja";
			else if (aciertos == esqueleto.size())
				sombra_esqueleto.color = "verde";
            // Each count is drawn 34 px to the right of its image's left edge: the right-answer
            // count at 336 next to acierto at 302 in green, and the wrong-answer count at 426 next
            // to fallo at 392 in red.
            c_frameBuffer.drawText(Integer.toString(aciertos), 336, 47, p_puntuacion);
            p_puntuacion.setColor(Color.RED);
            c_frameBuffer.drawText(Integer.toString(fallos), 426, 47, p_puntuacion);
		}
		/*==========================================================================================
		Dibuja la pregunta
		==========================================================================================*/
		private void dibuja_preguntas() {
			// While the current item is asked and unanswered it stays current, and its name is
			// offered to hablaTexto on each frame until a call returns true.
			if ((esqueleto.get(i_actual).preguntada) && (!esqueleto.get(i_actual).respondida)) {
				esqueleto.get(i_actual).texto();
				if ((!hablo) && (smtts != null))
					hablo = smtts.hablaTexto(", " + esqueleto.get(i_actual).nombre);
			} else {
				// Otherwise a new question is needed, and once every item has been asked,
				// preguntadas_todas ends the game.
				i_contador = 0;
				for (int i=0; i<esqueleto.size(); i++) {
					if (esqueleto.get(i).preguntada)
						i_contador++;
				}
				if (i_contador == esqueleto.size()) {
					preguntadas_todas = true;
					return;
				}
				i_contador = 0;
                int old_i_actual = i_actual;
				i_actual = 0;
                // Indices are drawn at random until an unasked one comes up, with a cap of 1000
                // tries. Reaching the cap keeps the old index, and the search runs again on the
                // next frame.
                do {
                    i_actual = rand.nextInt(esqueleto.size());
                    i_contador++;
                } while ((esqueleto.get(i_actual).preguntada) && (i_contador < 1000));
                if (i_contador == 1000) {
                    i_actual = old_i_actual;
                    return;
                }
				// texto is called on the newly picked item, and it stays current on the next frame
				// only if its preguntada flag is then set.
				esqueleto.get(i_actual).texto();
				if ((!esqueleto.get(i_actual).respondida) && (smtts != null))
					hablo = smtts.hablaTexto(", " + esqueleto.get(i_actual).nombre);
			}
		}
        /*==========================================================================================
        La funcion que dibuja las dianas
        ==========================================================================================*/
        private void dibuja_dianas(long mseg) {
            // Both Rects are allocated once per call and reused for every item.
            Rect src_rect = new Rect(0, 0, 0, 0);
            Rect dst_rect = new Rect(0, 0, 0, 0);
            for (int i=0; i<esqueleto.size(); i++) {
                // Answered items lose their target, and each unanswered one is drawn from b_grafs
                // at the source rect that diana gives for this mseg.
                if (!esqueleto.get(i).respondida) {
                    src_rect.set(diana.get_rect(mseg));
                    dst_rect.set(esqueleto.get(i).diana_dst_rect);
                    if ((b_grafs != null) && (!b_grafs.isRecycled())) {
                        c_frameBuffer.drawBitmap(b_grafs, src_rect, dst_rect, null);
                    }
                }
            }
        }
    }
}
