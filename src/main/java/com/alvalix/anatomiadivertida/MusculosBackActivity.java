/*
 * A back-muscle naming quiz: a picture is drawn with a target on each muscle, one muscle name at a
 * time is shown and spoken, and the player taps where they think it is. onCreate builds the
 * question list, onResume loads sound and bitmaps and installs a fresh surface view, and
 * surfaceCreated starts a render thread that composes each frame in the inherited c_frameBuffer
 * and copies it to the screen. Taps on the UI thread and the render thread share the static item
 * list and flags, and both lock on the view while changing or drawing them. onPause stops and
 * joins the thread before recycling the bitmaps it draws.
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

public class MusculosBackActivity extends AnatomiaActivity
{
	/**
	 * Items are keyed 0 to 8 in the order of the name array, so get(i) in every loop walks that
	 * same order.
	 */
	private static SparseArray<Item> musculos;
	
	/**
	 * Replaced on each surfaceCreated, so each surface gets a new thread whose constructor resets
	 * i_actual and hablo, while the answer state in musculos carries over.
	 */
	private static MySurfaceThread thread;
	private static Context context;
	private static int tap_snd;
	private static Paint p_puntuacion;
	private static Bitmap b_grafs, b_musculos, b_acierto, b_fallo;
	private static Munequito munequito;
	/**
	 * Set by the render thread once every item has been asked, which ends its loop.
	 */
	private static boolean preguntadas_todas;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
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
        p_puntuacion.setTextSize(48);
        p_puntuacion.setTextAlign(Align.LEFT);
		// Cleared so that flags from an earlier game are not drawn.
		banderitas = new SparseArray<Banderita>();
		
		setResult(RESULT_OK);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The tap sound is loaded only when sound is enabled, and onPause unloads it under the
		// same condition.
		if (sonido)
		{
			tap_snd = carga_sonido(context, "tap.ogg");
		}
		
		b_grafs = carga_bitmap_from_assets(context, "grafs.png");
		b_musculos = carga_bitmap_from_assets(context, "musculos_back.png");
		b_acierto = carga_bitmap_from_assets(context, "acierto.png");
		b_fallo = carga_bitmap_from_assets(context, "fallo.png");
		
		setContentView(new MySurfaceView(context));
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		// The thread is stopped and joined before the bitmaps below are recycled, so no frame is
		// drawing while they are freed; the loop makes a single join attempt even if it is
		// interrupted.
		if (thread != null)
		{
			boolean retry = true;
			thread.setRunning(false);
			while (retry)
			{
				try
				{
					thread.join();
				}
				catch (InterruptedException e)
				{
				}
				retry = false;
			}
		}
		
		if (sonido && soundPool != null)
		{
			soundPool.unload(tap_snd);
		}
		
		if (b_grafs != null)
			b_grafs.recycle();
	    if (b_musculos != null)
			b_musculos.recycle();
		if (b_acierto != null)
			b_acierto.recycle();
		if (b_fallo != null)
			b_fallo.recycle();
		
		if (smtts != null)
		{
			smtts.calla();
		}
	}
	
	/**
	 * Target coordinates are chosen by comparing each localized name with the string resources. If
	 * two resources held the same text, the first matching branch would win for both.
	 */
	private void carga_musculos()
	{
		musculos = new SparseArray<Item>();
		
		String[] textos = new String[]
		{
			getResources().getString(R.string.trapecio),
			getResources().getString(R.string.triceps),
			getResources().getString(R.string.dorsal_ancho),
			getResources().getString(R.string.gluteo),
			getResources().getString(R.string.isquiotibiales),
			getResources().getString(R.string.gemelos),
			getResources().getString(R.string.soleo),
			getResources().getString(R.string.deltoides),
			getResources().getString(R.string.flexores_y_extensores_de_las_manos)
		};
		
		for (int i = 0; i < textos.length; i++)
		{
			Item item = new Item();
			
			item.nombre = textos[i];
			
			if (textos[i].equals(getResources().getString(R.string.trapecio)))
			{
				item.set_diana_coord(110, 60);
			}
			else if (textos[i].equals(getResources().getString(R.string.triceps)))
			{
				item.set_diana_coord(52, 144);
			}
			else if (textos[i].equals(getResources().getString(R.string.dorsal_ancho)))
			{
				item.set_diana_coord(52, 226);
			}
			else if (textos[i].equals(getResources().getString(R.string.gluteo)))
			{
				item.set_diana_coord(26, 334);
			}
			else if (textos[i].equals(getResources().getString(R.string.isquiotibiales)))
			{
				item.set_diana_coord(66, 444);
			}
			else if (textos[i].equals(getResources().getString(R.string.gemelos)))
			{
				item.set_diana_coord(68, 527);
			}
			else if (textos[i].equals(getResources().getString(R.string.soleo)))
			{
				item.set_diana_coord(68, 620);
			}
			else if (textos[i].equals(getResources().getString(R.string.deltoides)))
			{
				item.set_diana_coord(376, 94);
			}
			else if (textos[i].equals(getResources().getString(R.string.flexores_y_extensores_de_las_manos)))
			{
				item.set_diana_coord(402, 250);
			}
			musculos.append(i, item);
		}
	}
    
	private class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback
	{
		public MySurfaceView(Context context)
		{
			super(context);
			getHolder().addCallback(this);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			thread = new MySurfaceThread(getHolder(), this);
			thread.setRunning(true);
			thread.start();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			// Only a thread that is still running is stopped here; run is volatile, so a stop set
			// by onPause or by the thread itself is seen.
			if (thread != null && thread.run)
			{
				boolean retry = true;
				thread.setRunning(false);
				while (retry)
				{
					try
					{
						thread.join();
					}
					catch (InterruptedException e)
					{
					}
					retry = false;
				}
			}
		}
		
		@Override
		public void onDraw(Canvas c)
		{
			// The whole framebuffer is scaled into dstRect on the surface canvas.
			if (c != null && frameBuffer != null && dstRect != null)
			{
				c.drawBitmap(frameBuffer, null, dstRect, null);
			}
		}
		
		@Override
		public synchronized boolean onTouchEvent(MotionEvent event)
		{
			if (event.getAction() != MotionEvent.ACTION_DOWN)
			{
				return false;
			}
			else
			{
				sndpool(tap_snd);
				
				int x, y;
				// Screen coordinates are scaled into framebuffer space, the same space as the
				// target coordinates.
				x = (int)(event.getX() * scaleX);
				y = (int)(event.getY() * scaleY);
				
				// The question on screen is taken to be the first item that has been asked but not
				// yet answered.
				int next = -1;
				for (int i = 0; i < musculos.size(); i++)
				{
					if (musculos.get(i).preguntada && !musculos.get(i).respondida)
					{
						next = i;
						break;
					}
				}
				// The doll state and the flag get the same start time, so their animations begin
				// together.
				long mseg = System.currentTimeMillis();
				if (next >= 0)
				{
					String color;
					
					// Any tap while a question is pending answers it: inside diana_pulsacion
					// counts as a hit, anywhere else as a miss.
					if (musculos.get(next).diana_pulsacion.contains(x, y))
					{
						musculos.get(next).set_acertada(true);
						if (smtts != null)
						{
							smtts.hablaTexto(getResources().getString(R.string.bien));
						}
						color = "verde";
						munequito.set_estado("feliz", mseg);
					}
					else
					{
						if (smtts != null)
						{
							smtts.hablaTexto(getResources().getString(R.string.mal));
						}
						musculos.get(next).set_acertada(false);
						color = "rojo";
						munequito.set_estado("triste", mseg);
					}
					
					append_banderita(new Banderita(
							musculos.get(next).nombre,
							color,
							musculos.get(next).diana_dst_rect,
							mseg));
					
					return true;
				}
				
				// With no pending question the tap only plays its sound.
				return false;
			}
		}
	}
	
	/**
	 * Lint flags direct onDraw calls, which run() makes to copy the framebuffer.
	 */
	@SuppressLint("WrongCall")
	private class MySurfaceThread extends Thread
	{
		private SurfaceHolder sh;
		private MySurfaceView view;
		private volatile boolean run;
		private Diana diana;
		private Random rand;
		/**
		 * i_actual is the current question's index; i_contador is reused as a scratch counter in
		 * dibuja_preguntas.
		 */
		private int i_actual, i_contador;
		/**
		 * True once text-to-speech has accepted the current name, so it is not re-queued every
		 * frame.
		 */
		private boolean hablo;
		private long mseg;
		
		private int mFramesPorSec = 10;
		/**
		 * 10 frames per second gives 100 ms; the loop draws only when at least that much time has
		 * passed since the last frame and otherwise spins without drawing.
		 */
		private long mDelayFPS = 1000 / mFramesPorSec;
		private long mRefFPS = 0;
		
		public MySurfaceThread(SurfaceHolder surfaceHolder, MySurfaceView panel)
		{
			sh = surfaceHolder;
			view = panel;
			run = false;
			diana = new Diana();
			rand = new Random();
			i_actual = 0;
			i_contador = 0;
			hablo = false;
		}
		
		public void setRunning(boolean run)
		{
			this.run = run;
		}
		
		@Override
		public void run()
		{
			Canvas c;

			while (run)
			{
				// The loop still draws this last frame, so the final score is shown before the
				// thread ends.
				if (preguntadas_todas)
				{
					run = false;
				}
				
				mseg = System.currentTimeMillis();
				
				if ((mseg - mRefFPS) >= mDelayFPS)
				{
					mRefFPS = mseg;
					
					if (c_frameBuffer != null)
					{
						c = null;
						synchronized (view)
						{
							try
							{
								c = sh.lockCanvas(null);
								// Layers are painted back to front: black clear, muscle picture,
								// targets, doll, flags, question, score.
								c_frameBuffer.drawRGB(0, 0, 0);
								
								if (b_musculos != null && !b_musculos.isRecycled())
								{
									c_frameBuffer.drawBitmap(b_musculos, 0, 0, null);
								}
								dibuja_dianas(mseg);
								munequito.dibuja(b_grafs, mseg);
								dibuja_banderitas();
								dibuja_preguntas();
								dibuja_aciertos_fallos();
								view.onDraw(c);
							}
							finally
							{
								// Unlocking in finally posts the canvas even if a drawing step
								// throws.
								if (c != null)
								{
									try
									{
										sh.unlockCanvasAndPost(c);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
					}
				}
			}
			// An unanswered current question is unmarked, so it can be picked again after the
			// surface returns. The thread does it after its last frame, so no frame can ask
			// another question in the meantime.
			if (!musculos.get(i_actual).respondida)
				musculos.get(i_actual).preguntada = false;
		}
		
		private void dibuja_banderitas()
		{
			for (int i = 0; i < banderitas.size(); i++)
			{
				if (b_grafs != null && !b_grafs.isRecycled())
				{
					c_frameBuffer.drawBitmap(
							b_grafs, banderitas.get(i).getSrc_rect(mseg),
							banderitas.get(i).dst_rect, null);
				}
			}
		}
		
		private void dibuja_aciertos_fallos()
		{
			if (b_acierto != null && !b_acierto.isRecycled())
			{
				// Icons sit at x 302 and 392, and each count is drawn 34 px to the right of its
				// icon (336 and 426) at baseline 47.
				c_frameBuffer.drawBitmap(b_acierto, 302, 16, null);
			}
			if (b_fallo != null && !b_fallo.isRecycled())
			{
				c_frameBuffer.drawBitmap(b_fallo, 392, 16, null);
			}
			p_puntuacion.setColor(Color.GREEN);
			
			int fallos = 0, aciertos = 0;
			for (int i = 0; i < musculos.size(); i++)
			{
				if (musculos.get(i).respondida)
				{
					if (musculos.get(i).acertada)
					{
						aciertos++;
					}
					else
					{
						fallos++;
					}
				}
			}
			// The shadow turns red after any miss and green only when all nine are right; with 8
			// right and 0 wrong it keeps its previous color.
			if (fallos > 0)
			{
				sombra_musculos_back.color = "roja";
			}
			else if (aciertos == musculos.size())
			{
				sombra_musculos_back.color = "verde";
			}
			c_frameBuffer.drawText(Integer.toString(aciertos), 320 + 16, 32 + 15, p_puntuacion);
			
			p_puntuacion.setColor(Color.RED);
			c_frameBuffer.drawText(Integer.toString(fallos), 410 + 16, 32 + 15, p_puntuacion);
		}
		
		private void dibuja_preguntas()
		{
			// While the current item is pending, speaking is retried each frame until hablaTexto
			// returns true.
			if (musculos.get(i_actual).preguntada && !musculos.get(i_actual).respondida)
			{
				musculos.get(i_actual).texto();
				if (!hablo && smtts != null)
				{
					hablo = smtts.hablaTexto(", "+musculos.get(i_actual).nombre);
				}
			}
			else
			{
				i_contador = 0;
				for (int i = 0; i < musculos.size(); i++)
				{
					if (musculos.get(i).preguntada)
					{
						i_contador++;
					}
				}
				// When all nine are asked, the flag is set and run() stops at its next check.
				if (i_contador == musculos.size())
				{
					preguntadas_todas = true;
				}
				else
				{
					int anterior = i_actual;
					i_contador = 0;
					
					i_actual = 0;
					do
					{
						// An unasked index is drawn at random, up to 1000 times; with one unasked
						// item of nine, 1000 straight misses has probability (8/9)^1000, so
						// falling back to the previous index and retrying next frame is rare.
						i_actual = rand.nextInt(musculos.size());
						i_contador++;
					} while (musculos.get(i_actual).preguntada && i_contador < 1000);
					
					if (i_contador == 1000)
					{
						i_actual = anterior;
					}
					else
					{
						musculos.get(i_actual).texto();
						// A newly chosen item is spoken only if it has not been answered yet.
						if (!musculos.get(i_actual).respondida)
						{
							if (smtts != null)
							{
								hablo = smtts.hablaTexto(", "+musculos.get(i_actual).nombre);
							}
						}
					}
				}
			}
		}
		
		private void dibuja_dianas(long mseg)
		{
			// The two rectangles are reused for every item instead of being allocated in the loop.
			Rect src_rect = new Rect(0,0,0,0), dst_rect = new Rect(0,0,0,0);
			
			for (int i = 0; i < musculos.size(); i++)
			{
				// Targets are drawn on every unanswered item, not just the current one, and all
				// show the same animation frame for this time.
				if (!musculos.get(i).respondida)
				{
					src_rect.set(diana.get_rect(mseg));
					dst_rect.set(musculos.get(i).diana_dst_rect);
					
					if (b_grafs != null && !b_grafs.isRecycled())
					{
						c_frameBuffer.drawBitmap(
								b_grafs, src_rect,
								dst_rect, null);
					}
				}
			}
		}
	}
}
