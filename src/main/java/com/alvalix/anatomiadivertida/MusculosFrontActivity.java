/*
 * Runs a tap-the-muscle quiz on a front-view muscle chart: a muscle is picked at random, shown and
 * spoken, and the player taps where its target lies. Static fields hold the items, bitmaps and
 * render thread, so the activity, the surface view and the thread share them. onCreate builds the
 * items, onResume loads sound and bitmaps and installs a new surface view, and that view's
 * surfaceCreated starts a thread that draws about ten frames a second into the inherited frame
 * buffer. Taps take the same view lock as each frame and record answers, and onPause stops and
 * joins the thread before recycling the bitmaps.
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

public class MusculosFrontActivity extends AnatomiaActivity {

	/**
	 * These are shared by the activity callbacks, the surface view and the render thread; each
	 * onResume reloads the bitmaps and each onPause recycles them.
	 */
	private static Context context;
	private static boolean preguntadas_todas;
	private static int tap_snd;
	private static Bitmap b_grafs;
	private static Bitmap b_musculos;
	private static Bitmap b_acierto;
	private static Bitmap b_fallo;
	private static SparseArray<Item> musculos;
	private static Munequito munequito;
	private static Paint p_puntuacion;
	private static MySurfaceThread thread;
	
	/**
	 * Items, doll and flags are rebuilt here, and preguntadas_todas is reset because static fields
	 * outlive the previous activity instance.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar is removed, the window goes full screen and the screen stays on for the
		// quiz.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		context = this;
		carga_musculos();
		munequito = new Munequito();
		preguntadas_todas = false;
		
		p_puntuacion = new Paint();
		p_puntuacion.setTypeface(font);
		p_puntuacion.setTextSize(48.0f);
		p_puntuacion.setTextAlign(Align.LEFT);
		
		banderitas = new SparseArray<Banderita>();
		
		// The result is RESULT_OK from creation, whatever the score turns out to be.
		setResult(RESULT_OK);
	}
	
	/**
	 * Sound and bitmaps are loaded on every resume because onPause unloads and recycles them; each
	 * resume also installs a new MySurfaceView, whose surfaceCreated starts a new render thread.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if(sonido)
			tap_snd = carga_sonido(context, "tap.ogg");
		b_grafs = carga_bitmap_from_assets(context, "grafs.png");
		b_musculos = carga_bitmap_from_assets(context, "musculos_front.png");
		b_acierto = carga_bitmap_from_assets(context, "acierto.png");
		b_fallo = carga_bitmap_from_assets(context, "fallo.png");
		setContentView(new MySurfaceView(context));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Stopping the thread here also puts the current unanswered question back in the pool
		// when the thread ends. The join must finish before the bitmaps below are recycled, so that
		// no frame draws from a recycled bitmap.
		if(thread != null){
			thread.setRunning(false);
			boolean retry = true;
			while(retry){
				try {
					thread.join();
				} catch (InterruptedException ex) {}
				retry = false;
			}
		}
		
		// tap_snd is only loaded when sonido is set, so the unload checks the same flag.
		if(sonido && soundPool != null)
			soundPool.unload(tap_snd);
		
		if(b_grafs != null)
			b_grafs.recycle();
		if(b_musculos != null)
			b_musculos.recycle();
		if(b_acierto != null)
			b_acierto.recycle();
		if(b_fallo != null)
			b_fallo.recycle();
		if(smtts != null)
			smtts.calla();
	}
	
	/**
	 * Builds items 0 to 14 in array order, comparing each name with the same localized strings to
	 * choose the coordinates passed to set_diana_coord; for example biceps is index 10 and gets
	 * (70, 150).
	 */
	private void carga_musculos() {
		musculos = new SparseArray<Item>();
		
		String str_musculos[] = {
				getResources().getString(R.string.orbicular_del_ojo),
				getResources().getString(R.string.orbicular_de_la_boca),
				getResources().getString(R.string.pectoral_mayor),
				getResources().getString(R.string.recto_abdominal),
				getResources().getString(R.string.oblicuo),
				getResources().getString(R.string.frontal),
				getResources().getString(R.string.temporal),
				getResources().getString(R.string.masetero),
				getResources().getString(R.string.esternocleidomastoideo),
				getResources().getString(R.string.deltoides),
				getResources().getString(R.string.biceps),
				getResources().getString(R.string.flexores_y_extensores_de_las_manos),
				getResources().getString(R.string.cuadriceps),
				getResources().getString(R.string.tibial),
				getResources().getString(R.string.serrato)
		};
		for(int i = 0; i < str_musculos.length; i++){
			Item it;
			it = new Item();
			it.nombre = str_musculos[i];
			if(str_musculos[i].equals(getResources().getString(R.string.orbicular_del_ojo))){
				it.set_diana_coord(260, 18);
			}else if(str_musculos[i].equals(getResources().getString(R.string.orbicular_de_la_boca))){
				it.set_diana_coord(300, 70);
			}else if(str_musculos[i].equals(getResources().getString(R.string.pectoral_mayor))){
				it.set_diana_coord(395, 150);
			}else if(str_musculos[i].equals(getResources().getString(R.string.recto_abdominal))){
				it.set_diana_coord(375, 200);
			}else if(str_musculos[i].equals(getResources().getString(R.string.oblicuo))){
				it.set_diana_coord(395, 274);
			}else if(str_musculos[i].equals(getResources().getString(R.string.frontal))){
				it.set_diana_coord(120, 20);
			}else if(str_musculos[i].equals(getResources().getString(R.string.temporal))){
				it.set_diana_coord(120, 60);
			}else if(str_musculos[i].equals(getResources().getString(R.string.masetero))){
				it.set_diana_coord(120, 100);
			}else if(str_musculos[i].equals(getResources().getString(R.string.esternocleidomastoideo))){
				it.set_diana_coord(335, 120);
			}else if(str_musculos[i].equals(getResources().getString(R.string.deltoides))){
				it.set_diana_coord(20, 100);
			}else if(str_musculos[i].equals(getResources().getString(R.string.biceps))){
				it.set_diana_coord(70, 150);
			}else if(str_musculos[i].equals(getResources().getString(R.string.flexores_y_extensores_de_las_manos))){
				it.set_diana_coord(20, 274);
			}else if(str_musculos[i].equals(getResources().getString(R.string.cuadriceps))){
				it.set_diana_coord(70, 450);
			}else if(str_musculos[i].equals(getResources().getString(R.string.tibial))){
				it.set_diana_coord(70, 550);
			}else if(str_musculos[i].equals(getResources().getString(R.string.serrato))){
				it.set_diana_coord(45, 210);
			}
			// Keys equal the loop index, so musculos.get(i) for any i below size() returns an
			// item.
			musculos.append(i, it);
		}
	}
	
	private class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback{
		public MySurfaceView(Context context){
			super(context);
			getHolder().addCallback(this);
		}
		
		/**
		 * The render thread calls this with its locked canvas; it scales the whole frame buffer
		 * into dstRect.
		 */
		@Override
		public void onDraw(Canvas canvas){
			if(canvas == null || frameBuffer == null || dstRect == null)
				return;
			canvas.drawBitmap(frameBuffer, null, dstRect, null);
		}
		
		/**
		 * Synchronized on the view, the same lock the render thread holds while drawing, so an
		 * answer is never recorded halfway through a frame.
		 */
		@Override
		public synchronized boolean onTouchEvent(MotionEvent event) {
			int j;
			Banderita b;
			long tiempo;
			String str_color = "";
			if(event.getAction() != MotionEvent.ACTION_DOWN)
					return false;
			// The tap sound plays on every press, even when no question is open.
			sndpool(tap_snd);
			// The press is converted into frame-buffer space so it can be tested against item
			// rectangles; with scaleX 0.5, a press at x 600 maps to 300.
			int touch_x = (int)(event.getX() * scaleX);
			int touch_y = (int)(event.getY() * scaleY);
			// j stays -1 when no item is asked but unanswered; the tap is then ignored and false
			// is returned.
			j = -1;
			for(int i = 0; i < musculos.size(); i++){
				if(musculos.get(i).preguntada && !musculos.get(i).respondida){
					j = i;
					break;
				}
			}
			
			tiempo = System.currentTimeMillis();
			if(j >= 0){
				// A hit is a point inside the item's diana_pulsacion rectangle; the doll's mood
				// and the flag share one timestamp.
				if(musculos.get(j).diana_pulsacion.contains(touch_x, touch_y)){
					musculos.get(j).set_acertada(true);
					if(smtts != null)
						smtts.hablaTexto(getResources().getString(R.string.bien));
					str_color = "verde";
					munequito.set_estado("feliz", tiempo);
				}else{
					if(smtts != null)
						smtts.hablaTexto(getResources().getString(R.string.mal));
					musculos.get(j).set_acertada(false);
					str_color = "rojo";
					munequito.set_estado("triste", tiempo);
				}
				
				// The flag goes on the item's target rectangle, coloured by the outcome.
				b = new Banderita(musculos.get(j).nombre, str_color,
						musculos.get(j).diana_dst_rect, tiempo);
				
				append_banderita(b);
				
				return true;
			}else{
				return false;
			}
		}
		
		/**
		 * Each new surface starts a new thread and replaces the static reference that onPause
		 * stops.
		 */
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			thread = new MySurfaceThread(getHolder(), this);
			thread.setRunning(true);
			thread.start();
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}
		
		/**
		 * Joins only while the thread is still flagged running; if onPause already cleared the
		 * flag, this does nothing.
		 */
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			boolean retry;
			if(thread != null && thread.run){
				thread.setRunning(false);
				retry = true;
				while(retry){
					try {
						thread.join();
					} catch (InterruptedException ex) {}
					retry = false;
				}
			}
		}		
	}
	
	/**
	 * Composes every layer into c_frameBuffer under the view lock, then copies it to the surface;
	 * WrongCall is suppressed because view.onDraw is called directly.
	 */
	@SuppressLint("WrongCall")
	private class MySurfaceThread extends Thread {
		private long mseg;

		private SurfaceHolder sh;
		private MySurfaceView view;
		private volatile boolean run;
		
		private Diana diana;
		private Random rand;
		private int i_actual; //las preguntas se barajan aleatoriamente
		private int i_contador; //número de items preguntados. Al llegar al total, finaliza
		private boolean hablo; //Indica si he empezado a hablar o no.
		
		//tiempos
		private int mFramesPorSec;
		private long mDelayFPS;
		private long mRefFPS; //referencia de tiempo para framerate
		
		
		public MySurfaceThread(SurfaceHolder surfaceHolder, MySurfaceView view){
			this.sh = surfaceHolder;
			this.view = view;
			run = false;
			
			diana = new Diana();
			rand = new Random();
			i_actual = 0;
			i_contador = 0;
			hablo = false;
			
			//tiempos
			mFramesPorSec = 10;
			// Ten frames per second gives 100 ms between frames.
			mDelayFPS = 1000 / mFramesPorSec;
			mRefFPS = 0;
		}
		
		public void setRunning(boolean run){
			this.run = run;
		}
		
		@Override
		public void run(){
			Canvas c;
			
			while(run){
				// Clearing run ends the loop at the next check, and this pass may still draw one
				// more frame.
				if(preguntadas_todas)
					run = false;
				//CONTROL TIEMPOS - - - - - - - - - - - - - - - - - - - - - - -
				mseg = System.currentTimeMillis();
				//FRAME RATE
				if(mseg - mRefFPS < mDelayFPS){
					continue;
				}else{
					mRefFPS = mseg;
				}				
				
				// Nothing is drawn until the inherited frame-buffer canvas exists.
				if(c_frameBuffer == null)
					continue;
				
				c = null;
				synchronized(view){
					try{
						c = sh.lockCanvas(null);
						// Later layers cover earlier ones: chart, targets, doll, flags, question
						// text, then score.
						c_frameBuffer.drawRGB(0, 0, 0);
						
						if(b_musculos != null && !b_musculos.isRecycled())
							c_frameBuffer.drawBitmap(b_musculos, 0.0f, 0.0f, null);
						dibuja_dianas(mseg);
						munequito.dibuja(b_grafs, mseg);
						dibuja_banderitas();
						dibuja_preguntas();
						dibuja_aciertos_fallos();
						view.onDraw(c);
					}finally{
						//do this in a finally so that if an exception is thrown
						//during the above, we don't leave the Surface in
						//an inconsistent state
						if(c != null){
							try{
								sh.unlockCanvasAndPost(c);
							}catch(Exception ex){}
						}
					}
				}
			}
			//si me sales como false y el ítem todavía no ha sido contestado entonces hay que volver a preguntarlo
			//(tras el último frame, para que ningún frame pregunte otro entretanto)
			if(!musculos.get(i_actual).respondida)
				musculos.get(i_actual).preguntada = false;
		}
		
		/**
		 * Each flag takes its current animation frame from b_grafs through getSrc_rect at this
		 * frame's time.
		 */
		private void dibuja_banderitas(){
			for(int i = 0; i < banderitas.size(); i++){
				if(b_grafs != null && !b_grafs.isRecycled()){
					c_frameBuffer.drawBitmap(b_grafs, banderitas.get(i).getSrc_rect(mseg), banderitas.get(i).dst_rect, null);
				}
			}
		}
		
		/**
		 * Tallies answered items as right or wrong and sets the shared shadow colour: red once any
		 * answer is wrong, green only when all items are right, otherwise unchanged; 14 right and
		 * none wrong leave it as it was.
		 */
		private void dibuja_aciertos_fallos(){
			if(b_acierto != null && !b_acierto.isRecycled())
				c_frameBuffer.drawBitmap(b_acierto, 302.0f, 16.0f, null);

			if(b_fallo != null && !b_fallo.isRecycled())
				c_frameBuffer.drawBitmap(b_fallo, 392.0f, 16.0f, null);
			
			p_puntuacion.setColor(Color.GREEN);
			int acertadas = 0;
			int falladas = 0;
			for(int i = 0; i < musculos.size(); i++){
				if(musculos.get(i).respondida){
					if(musculos.get(i).acertada)
						acertadas++;
					else
						falladas++;
				}
			}
			if(falladas > 0){
				sombra_musculos_front.color = "roja";
			}else{
				if(acertadas == musculos.size()){
					sombra_musculos_front.color = "verde";
				}
			}
			// The counts sit just right of their icons, drawn at x 302 and 392.
			c_frameBuffer.drawText(Integer.toString(acertadas), 336.0f, 47.0f, p_puntuacion);
			p_puntuacion.setColor(Color.RED);
			c_frameBuffer.drawText(Integer.toString(falladas), 426.0f, 47.0f, p_puntuacion);
		}
		
		/**
		 * hablo keeps an open question from being spoken again on every frame; a new question
		 * speaks its name once when picked.
		 */
		private void dibuja_preguntas(){
			int i_backup;
			
			//está preguntada?
			if(musculos.get(i_actual).preguntada && !musculos.get(i_actual).respondida){
				musculos.get(i_actual).texto();
				if(!hablo && smtts != null)
					hablo = smtts.hablaTexto(", " + musculos.get(i_actual).nombre);
			}else{// si no está preguntada hay que preguntar. Si está contestada entonces habrá que seleccionar otra.
				i_contador = 0;
				for(int i = 0; i < musculos.size(); i++){
					if(musculos.get(i).preguntada)
						i_contador++;
				}
				//se han preguntado todas las preguntas?
				if(i_contador == musculos.size()){
					preguntadas_todas = true;
					return;
				}
				
				//hay que seleccionar una pregunta que todavía no hubiera sido preguntada.
				i_backup = i_actual;
				// Up to 1000 random draws; with k of n items left each draw succeeds with chance
				// k/n, so even 1 of 15 left is found well before the cap.
				i_contador = 0;
				i_actual = 0;
				do{
					i_actual = rand.nextInt(musculos.size());
					i_contador++;
				}while(musculos.get(i_actual).preguntada && i_contador < 1000);
				
				// Reaching the cap keeps the previous index, which is unasked or answered, so the
				// next frame takes this branch again and retries.
				if(i_contador == 1000){
					/*no debería, pero nunca se sabe. En cualquier caso es como si hubiera terminado,
					 * así que retrocedo y pongo la de siempre
					 */
					i_actual = i_backup;
					return;
				}
				
				//la pregunta es nueva, luego actuo como siempre
				musculos.get(i_actual).texto();
				// hablo records whether speech started, which the open-question branch checks on
				// later frames.
				if(!musculos.get(i_actual).respondida && smtts != null)
					hablo = smtts.hablaTexto(", " + musculos.get(i_actual).nombre);
			}
		}
		
		/**
		 * Every unanswered item shows the same animated target frame, taken from diana at this
		 * time; the two Rects are reused across items.
		 */
		private void dibuja_dianas(long tiempo){
			Rect src = new Rect(0,0,0,0);
			Rect dst = new Rect(0,0,0,0);
			
			for(int i = 0; i < musculos.size(); i++){
				if(!musculos.get(i).respondida){
					src.set(diana.get_rect(tiempo));
					dst.set(musculos.get(i).diana_dst_rect);
					if(b_grafs != null && !b_grafs.isRecycled())
						c_frameBuffer.drawBitmap(b_grafs, src, dst, null);
				}
			}
		}
	}	
}
