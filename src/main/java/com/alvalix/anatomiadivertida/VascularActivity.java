/*
 * Runs a tap-the-spot quiz over a circulatory-system picture: a vessel name is picked at random
 * from those not yet asked, and the player taps where that vessel is. onCreate builds the item
 * table and per-game state, and onResume loads the sound and bitmaps and installs a SurfaceView
 * whose surfaceCreated starts a drawing thread. That thread renders about ten frames a second into
 * the shared frame buffer, picks the next question, and ends its loop once no item is left
 * unasked. Touch events grade each tap against the open item, and onPause stops and joins the
 * thread before recycling the bitmaps it draws.
 */
package com.alvalix.anatomiadivertida;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import java.util.Random;

public class VascularActivity extends AnatomiaActivity {

	private static Context context = null;
	/**
	 * Items are stored under keys 0 to n-1 in list order, so the loops that call get(j) for j
	 * below size() can read the keys as positions.
	 */
	private static SparseArray<Item> vascular;
	private static MySurfaceThread thread;
	private static int tap_snd;
	private static Bitmap b_grafs;
	private static Bitmap b_vascular;
	private static Bitmap b_acierto;
	private static Bitmap b_fallo;
	private static Munequito munequito;
	/**
	 * Set by the drawing thread once every item counts as asked; the thread then ends its own
	 * loop.
	 */
	private static boolean preguntadas_todas;
	
	private static Paint p_puntuacion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Kept statically so onResume and the surface view can load assets through it.
		context = this;
		
		carga_vascular();

		munequito = new Munequito();
		
		preguntadas_todas = false;
		
		p_puntuacion = new Paint();
		p_puntuacion.setTypeface(font);
		p_puntuacion.setTextSize(48);
		p_puntuacion.setTextAlign(Align.LEFT);
		
		// A fresh flag list per activity, so the result flags of an earlier game are not drawn.
		banderitas = new SparseArray<Banderita>();

		setResult(RESULT_OK);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The sound is loaded only with sound on, and onPause unloads it under the same condition.
		if (sonido) tap_snd = carga_sonido(context, "tap.ogg");
		b_grafs = carga_bitmap_from_assets(context, "grafs.png");
		b_vascular = carga_bitmap_from_assets(context, "vascular.png");
		b_acierto = carga_bitmap_from_assets(context, "acierto.png");
		b_fallo = carga_bitmap_from_assets(context, "fallo.png");
		// A new view on every resume means a new surface and, through surfaceCreated, a new
		// drawing thread.
		setContentView(new MySurfaceView(this));
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (thread != null) {
			// we have to tell thread to shut down & wait for it to finish, or else
			// it might touch the Surface after we return and explode
			boolean retry = true;
			thread.setRunning(false);
			while (retry) {
				try {
					thread.join();
					retry = false;
				} catch (InterruptedException e) {
				}
			}
		}
		if (sonido && soundPool != null) soundPool.unload(tap_snd);

		// liberamos memoria de los bitmaps
		if (b_grafs != null) b_grafs.recycle();
		// The draw calls test isRecycled before using these, and onResume loads fresh copies.
		if (b_vascular != null) b_vascular.recycle();
		if (b_acierto != null) b_acierto.recycle();
		if (b_fallo != null) b_fallo.recycle();
		
		if (smtts != null) smtts.calla();
		
	}

	private class MySurfaceView extends SurfaceView implements
	SurfaceHolder.Callback {

		public MySurfaceView(Context context) {
			super(context);
			getHolder().addCallback(this);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Replaces the static thread reference, so onPause and surfaceDestroyed always act on
			// the newest thread.
			thread = new MySurfaceThread(getHolder(), this);
			thread.setRunning(true);
			thread.start();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

		}

		/**
		 * run is already false when the thread ended itself after the last question, or when
		 * onPause stopped it, and then no join is done here.
		 */
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// we have to tell thread to shut down & wait for it to finish, or else
			// it might touch the Surface after we return and explode
			if (thread != null && thread.run) {
				boolean retry = true;
				thread.setRunning(false);
				while (retry) {
					try {
						thread.join();
						retry = false;
					} catch (InterruptedException e) {
					}
				}
			}
		}

		/**
		 * Called by the drawing thread, not by the view system, with the canvas it locked.
		 */
		@Override
		public void onDraw(Canvas canvas) {
			// una vez dibujado el frame en el canvas virtual c_frameBuffer,
			// lo copiamos al canvas del SufaceView, reescalándolo
			// al tamaño de la superficie
			if ((canvas != null) && (frameBuffer != null) && (dstRect != null))
				canvas.drawBitmap(frameBuffer, null, dstRect, null);
		}

		@Override
		public synchronized boolean onTouchEvent(MotionEvent event) {
			// procesamos los toques en la pantalla
			if (event.getAction() == MotionEvent.ACTION_DOWN){
				sndpool(tap_snd);
				// calculamos las coordenadas escaladas del canvas en las que se toca
				int tap_x = (int) (event.getX() * scaleX);
				int tap_y = (int) (event.getY() * scaleY);

				// The open question is the first item that is asked but not answered; i stays -1
				// when there is none.
				int i = -1;
				for (int j = 0; j < vascular.size(); j++) {
					if (vascular.get(j).preguntada && !vascular.get(j).respondida) {
						i = j;
						break;
					}
				}

				String resp = "";
				long ahora = System.currentTimeMillis();
				if (i>=0){
					// The hit test uses diana_pulsacion, while the target is drawn in
					// diana_dst_rect.
					if (vascular.get(i).diana_pulsacion.contains(tap_x, tap_y)){
						vascular.get(i).set_acertada(true);
						// mensaje de acierto
						if (smtts!=null) smtts.hablaTexto(getResources().getString(R.string.bien));
						resp = "verde";
						munequito.set_estado("feliz", ahora);
					}else{
						// mensaje de fallo
						if (smtts!=null) smtts.hablaTexto(getResources().getString(R.string.mal));
						vascular.get(i).set_acertada(false);
						resp = "rojo";
						munequito.set_estado("triste", ahora);
					}
					// A flag is added for a hit or a miss, placed on the target's rectangle and
					// stamped with the tap time.
					append_banderita(new Banderita(vascular.get(i).nombre, resp, vascular.get(i).diana_dst_rect, ahora));
					return true;
				}else{
					// A tap with no open question is not consumed; the tap sound has still played.
					return false;
				}
			}
			return false;
		}
	}

	@SuppressLint("WrongCall")
	private class MySurfaceThread extends Thread {
		private SurfaceHolder sh;
		private MySurfaceView view;
		/**
		 * Written by the UI thread through setRunning and read by this loop, so volatile makes the
		 * change visible.
		 */
		private volatile boolean run;
		private Diana diana;
		private Random rand;
		/**
		 * Index of the current question; the loop's final step uses it to reopen an unanswered
		 * item.
		 */
		private int i_actual;
		private int i_contador;
		/**
		 * True once the current name has been spoken, so it is spoken only once while the question
		 * stays open.
		 */
		private boolean hablo;

		public MySurfaceThread(SurfaceHolder sh, MySurfaceView view) {
			this.sh = sh;
			this.view = view;
			run = false;
			diana = new Diana();
			rand = new Random();
			i_actual = 0;
			i_contador = 0;
			hablo = false;
			
			// Ten frames per second gives a 100 ms delay, and mRefFPS = 0 lets the first pass draw
			// at once.
			mFramesPorSec = 10;
			mDelayFPS = 1000 / mFramesPorSec;
			mRefFPS = 0;
		}

		public void setRunning(boolean run) {
			this.run = run;
		}

		private long mSeg;
		private long mDelayFPS;
		private long mRefFPS;
		private int mFramesPorSec;

		@Override
		public void run() {
			while (run) {
				// This pass still draws its frame; the loop ends when run is next tested.
				if (preguntadas_todas) run = false;
				
				mSeg = System.currentTimeMillis();	
				
				// The loop spins until the delay passes: with the last frame at 1000 ms, a pass at
				// 1050 is skipped and one at 1100 draws.
				if (mSeg - mRefFPS < mDelayFPS) continue;
				else mRefFPS = mSeg;
				// No drawing is done while the frame buffer is missing.
				if (c_frameBuffer == null) continue;

				Canvas c = null;
				// The view is locked for the whole frame, as onTouchEvent locks it, so a tap never
				// changes the items or flags while a frame reads them.
				synchronized (view) {
					try {
						// obtenemos un canvas a partir del surfaceholder
						c = sh.lockCanvas();
						// se dibuja todo lo referente al frame en el canvas virtual
						c_frameBuffer.drawRGB(0, 0, 0);
						// The background goes first, and each later call paints on top of it:
						// targets, figure, flags, question, then score.
						if (b_vascular != null && !b_vascular.isRecycled()) c_frameBuffer.drawBitmap(b_vascular, 0, 0, null);
						dibuja_dianas(mSeg);
						munequito.dibuja(b_grafs, mSeg);
						dibuja_banderitas();
						dibuja_preguntas();
						dibuja_aciertos_fallos();
						// se escala el bitmap y se dibuja en el canvas del surfaceview
						view.onDraw(c);
					} finally {
						if (c != null) {
							try{
								// A failure to post the canvas is ignored, and the loop goes on to
								// the next frame.
								sh.unlockCanvasAndPost(c);
							} catch (Exception e) {}
						}
					}
				}
			}
			// If the loop stops while a question is still open, that question goes back to not
			// asked, so it can be drawn again when the surface is recreated. The thread does it
			// itself, after its last frame, so no frame can ask another one in the meantime.
			if (!vascular.get(i_actual).respondida) vascular.get(i_actual).preguntada = false;
		}

		/**
		 * Each flag's source rectangle comes from the current time, so flags animate on their own
		 * clocks.
		 */
		private void dibuja_banderitas() {
			for (int i = 0; i < banderitas.size(); i++) {
				if (b_grafs != null && !b_grafs.isRecycled()) {
					c_frameBuffer.drawBitmap(b_grafs, banderitas.get(i).getSrc_rect(mSeg), banderitas.get(i).dst_rect, null);
				}
			}
		}

		/**
		 * Only answered items count; with 3 hits and 1 miss the shadow turns red, and it turns
		 * green only when all items are hits.
		 */
		private void dibuja_aciertos_fallos() {
			if (b_acierto != null && !b_acierto.isRecycled()) c_frameBuffer.drawBitmap(b_acierto, 302, 16, null);
			if (b_fallo != null && !b_fallo.isRecycled()) c_frameBuffer.drawBitmap(b_fallo, 392, 16, null);

			p_puntuacion.setColor(Color.GREEN);
			int fallos = 0;
			int aciertos = 0;
			for (int i = 0; i < vascular.size(); i++) {
				if (vascular.get(i).respondida){
					if (vascular.get(i).acertada) aciertos++;
					else fallos++;
				}
			}
			// With no misses and some items still unanswered, the shadow colour is left as it was.
			if (fallos > 0) sombra_vascular.color = "roja";
			else if (aciertos == vascular.size()) sombra_vascular.color = "verde";
			c_frameBuffer.drawText(Integer.toString(aciertos), 336, 47, p_puntuacion);
			p_puntuacion.setColor(Color.RED);
			c_frameBuffer.drawText(Integer.toString(fallos), 426, 47, p_puntuacion);
		}

		/**
		 * Each frame either keeps the open question on screen or chooses the next one.
		 */
		private void dibuja_preguntas() {
			if (vascular.get(i_actual).preguntada && !vascular.get(i_actual).respondida){
				vascular.get(i_actual).texto();
				// hablo takes the return value of hablaTexto, so speaking is tried again every
				// frame until it reports success.
				if(!hablo && smtts != null) hablo = smtts.hablaTexto(", "+vascular.get(i_actual).nombre);
			}else{
				// cargamos nueva pregunta
				i_contador = 0;
				for (int i = 0; i < vascular.size(); i++) {
					// An asked item counts here whether or not it was answered.
					if (vascular.get(i).preguntada) i_contador++;
				}
				if (i_contador == vascular.size()){
					// si ya se han preguntado todas, salimos
					preguntadas_todas = true;
				}else{
					int i_anterior = i_actual;
					i_contador = 0;
					// Indices are drawn at random until an unasked one turns up: with 20 of 21
					// asked, each draw finds it with chance 1/21, so 1000 tries almost always
					// succeed.
					do{
						i_actual = rand.nextInt(vascular.size());
						i_contador++;
					}while (vascular.get(i_actual).preguntada && i_contador < 1000);
					// When the counter reaches 1000 the previous index is kept and a new pick is
					// tried on the next frame.
					if (i_contador == 1000){
						// algo ha ido mal, pues hemos intentado cargar una pregunta
						// 1000 veces y ninguna ha sido válida...
						i_actual = i_anterior;
					}else{
						vascular.get(i_actual).texto();
						// decimos el nombre de la parte tambien
						if (!vascular.get(i_actual).respondida && smtts != null){
							hablo = smtts.hablaTexto(", "+vascular.get(i_actual).nombre);
						}
					}
				}
			}
		}

		/**
		 * Every unanswered item shows a target, and all of them share one animation frame taken
		 * from diana at time mSeg.
		 */
		private void dibuja_dianas(long mSeg) {
			Rect src = new Rect(0, 0, 0, 0);
			Rect dst = new Rect(0, 0, 0, 0);
			for (int i = 0; i < vascular.size(); i++) {
				if (!vascular.get(i).respondida) {
					src.set(diana.get_rect(mSeg));
					dst.set(vascular.get(i).diana_dst_rect);
					if (b_grafs != null && !b_grafs.isRecycled()) c_frameBuffer.drawBitmap(b_grafs, src, dst, null);
				}
			}
		}
	}

	/**
	 * Names come from string resources, and each is matched by text to the screen position of its
	 * target.
	 */
	private void carga_vascular() {
		vascular = new SparseArray<Item>();

		String [] nombres = {getResources().getString(R.string.vena_yugular_externa),
							 getResources().getString(R.string.vena_axial),
							 getResources().getString(R.string.vena_cava_superior),
							 getResources().getString(R.string.vena_cefalica),
							 getResources().getString(R.string.vena_caba_inferior),
							 getResources().getString(R.string.vena_basilica),
							 getResources().getString(R.string.arteria_carotida_primitiva),
							 getResources().getString(R.string.arteria_subclavia),
							 getResources().getString(R.string.arteria_axial),
							 getResources().getString(R.string.aorta),
							 getResources().getString(R.string.arteria_branquial),
							 getResources().getString(R.string.arterias_iliaca_comun),
							 getResources().getString(R.string.arteria_radial),
							 getResources().getString(R.string.arteria_cubital),
							 getResources().getString(R.string.arteria_femoral),
							 getResources().getString(R.string.arteria_tibial_anterior),
							 getResources().getString(R.string.arteria_tibial_posterior),
							 getResources().getString(R.string.vena_iliaca_comun),
							 getResources().getString(R.string.vena_poplitea),
							 getResources().getString(R.string.vena_peronea),
							 getResources().getString(R.string.gran_vena_safena)};

		Item item;
		for (int i = 0; i < nombres.length; i++) {
			item = new Item();
			item.nombre = nombres[i];
			// Each name is compared against the branches in order, and the first equal string sets
			// the coordinates.
			if (nombres[i].equals(getResources().getString(R.string.vena_yugular_externa))) item.set_diana_coord(278, 20);
			else if (nombres[i].equals(getResources().getString(R.string.vena_axial))) item.set_diana_coord(300, 70);
			else if (nombres[i].equals(getResources().getString(R.string.vena_cava_superior))) item.set_diana_coord(342, 110);
			else if (nombres[i].equals(getResources().getString(R.string.vena_cefalica))) item.set_diana_coord(360, 160);
			else if (nombres[i].equals(getResources().getString(R.string.vena_caba_inferior))) item.set_diana_coord(360, 200);
			else if (nombres[i].equals(getResources().getString(R.string.vena_basilica))) item.set_diana_coord(370, 270);
			else if (nombres[i].equals(getResources().getString(R.string.arteria_carotida_primitiva))) item.set_diana_coord(94, 20);
			else if (nombres[i].equals(getResources().getString(R.string.arteria_subclavia))) item.set_diana_coord(60, 60);
			else if (nombres[i].equals(getResources().getString(R.string.arteria_axial))) item.set_diana_coord(44, 110);
			else if (nombres[i].equals(getResources().getString(R.string.aorta))) item.set_diana_coord(74, 170);
			else if (nombres[i].equals(getResources().getString(R.string.arteria_branquial))) item.set_diana_coord(50, 220);
			else if (nombres[i].equals(getResources().getString(R.string.arterias_iliaca_comun))) item.set_diana_coord(44, 284);
			else if (nombres[i].equals(getResources().getString(R.string.arteria_radial))) item.set_diana_coord(0, 360);
			else if (nombres[i].equals(getResources().getString(R.string.arteria_cubital))) item.set_diana_coord(100, 420);
			else if (nombres[i].equals(getResources().getString(R.string.arteria_femoral))) item.set_diana_coord(74, 500);
			else if (nombres[i].equals(getResources().getString(R.string.arteria_tibial_anterior))) item.set_diana_coord(84, 560);
			else if (nombres[i].equals(getResources().getString(R.string.arteria_tibial_posterior))) item.set_diana_coord(74, 624);
			else if (nombres[i].equals(getResources().getString(R.string.vena_iliaca_comun))) item.set_diana_coord(344, 424);
			else if (nombres[i].equals(getResources().getString(R.string.vena_poplitea))) item.set_diana_coord(324, 484);
			else if (nombres[i].equals(getResources().getString(R.string.vena_peronea))) item.set_diana_coord(324, 544);
			else if (nombres[i].equals(getResources().getString(R.string.gran_vena_safena))) item.set_diana_coord(344, 620);
			
			// Keys 0 to 20 are the list positions that the rest of the class reads by index.
			vascular.append(i, item);
		}
	}
}
