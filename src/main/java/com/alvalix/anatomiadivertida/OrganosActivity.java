/*
 * Runs a quiz in which a voice names one organ at a time and the player taps that organ's target
 * on a body drawing. onCreate builds the organ list and the score paint. onResume loads the tap
 * sound and bitmaps and installs a SurfaceView. When its surface is created, a drawing thread
 * starts; about ten times a second it paints the organs, targets, figure, flags, current question
 * and score into c_frameBuffer, then copies that buffer to the screen. Taps mark the asked organ
 * right or wrong, and the thread keeps choosing unasked organs until every one has been asked.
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

public class OrganosActivity extends AnatomiaActivity
{
	/**
	 * Holds the activity so that onResume can load assets and build the view with it.
	 */
	private static Context context;
	
	/**
	 * Keys run 0 to 7 in append order, so get(i) for i below size() works like a list index
	 * everywhere below.
	 */
	private static SparseArray<Item> organos;
  	private static Munequito munequito;
  	/**
  	 * Set by the drawing thread once every organ has been asked; its loop then stops after
  	 * finishing the current frame.
  	 */
  	private static boolean preguntadas_todas;

	/**
	 * Loaded in onResume and recycled in onPause, so every drawing call checks isRecycled before
	 * using one.
	 */
	private static Bitmap b_grafs, b_organos, b_acierto, b_fallo;
	
	private static MySurfaceThread thread;
	private static int tap_snd;
	private static Paint p_puntuacion;

	
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    	context = this;
    	
		// The organs must exist before the surface thread starts, because every frame reads
		// organos.get(i_actual).
		carga_organos();
		

		munequito = new Munequito();
  		preguntadas_todas = false;
  		
  		p_puntuacion = new Paint();
  		p_puntuacion.setTypeface(font);
  		p_puntuacion.setTextSize(48.0f);
  		p_puntuacion.setTextAlign(Paint.Align.LEFT);
  		
        // One flag is appended per answer; recreating the array here clears the flags together
        // with the organ answers.
        banderitas = new SparseArray<Banderita>();
        
        setResult(RESULT_OK);
    }//OnCreate
	  

	
    @Override
    protected void onResume() 
    {
    	super.onResume();

    	
		// Carga el efecto de sonido para pulsaciones
    	if (sonido) tap_snd = carga_sonido(context, "tap.ogg");


		// Carga las imagenes desde assets...
		b_grafs = carga_bitmap_from_assets(context, "grafs.png");
		// The organs image is drawn at 0,0 as the full background of each frame.
		b_organos = carga_bitmap_from_assets(context, "organos.png");

		b_acierto = carga_bitmap_from_assets(context, "acierto.png");
		b_fallo = carga_bitmap_from_assets(context, "fallo.png");
    	
		// Establece la view...
        setContentView(new MySurfaceView(context));
    }//onResume()
    
    
    @Override
    protected void onPause()
    {
        super.onPause();

		// thread is null until a surface has been created. setRunning(false) makes the loop exit,
		// and join waits for that; retry is cleared after one attempt, so an interrupt ends the
		// wait. Joining first keeps the thread from drawing bitmaps that are recycled just below.
		if (thread != null)
		{
	        // Se detiene el thread (un solo intento de join)...
	        boolean retry = true;        
	        thread.setRunning(false);
	        
	        while (retry) 
	        {
	            try 
	            {
	                 thread.join();
	            }
	            catch (InterruptedException e) {}
	            retry = false;
	        }//while
		}
		
		// Descarga el efecto de sonido
		if (sonido && soundPool != null) soundPool.unload(tap_snd); 

		// Libera todos las imágenes
        if (b_grafs != null) b_grafs.recycle();
        if (b_organos != null) b_organos.recycle();
        if (b_acierto != null) b_acierto.recycle();
        if (b_fallo != null) b_fallo.recycle();
        
		// Se calla.
        if (smtts != null) smtts.calla();
    }//onPause()
    
    

    //-------------------------------------------------------------------------------------------------
	
	 private void carga_organos()
	 {
		// Rebuilding the list on each creation resets every asked and answered flag.
		organos = new SparseArray<Item>();

		String[] nombres = 
		{
				getResources().getString(R.string.laringe),
				getResources().getString(R.string.corazon),
				getResources().getString(R.string.pulmon),
				getResources().getString(R.string.diafragma),
				getResources().getString(R.string.higado),
				getResources().getString(R.string.estomago),
				getResources().getString(R.string.intestino_delgado),
				getResources().getString(R.string.intestino_grueso),
		};
		
		// Coordinates are chosen by comparing each localized name with its resource string, so
		// each entry reaches its own branch; for example, index 1, the heart, gets its target at
		// (351, 190).
		for (int i = 0; i < nombres.length; i++)
		{
			Item organo = new Item();
			
			organo.nombre = nombres[i];

			if (nombres[i].equals(getResources().getString(R.string.laringe))) organo.set_diana_coord(336, 95);
			else if (nombres[i].equals(getResources().getString(R.string.corazon))) organo.set_diana_coord(351, 190);
			else if (nombres[i].equals(getResources().getString(R.string.pulmon))) organo.set_diana_coord(69, 150);
			else if (nombres[i].equals(getResources().getString(R.string.diafragma))) organo.set_diana_coord(69, 245);
			else if (nombres[i].equals(getResources().getString(R.string.higado))) organo.set_diana_coord(350, 250);
			else if (nombres[i].equals(getResources().getString(R.string.estomago))) organo.set_diana_coord(360, 300);
			else if (nombres[i].equals(getResources().getString(R.string.intestino_delgado))) organo.set_diana_coord(94, 445);
			else if (nombres[i].equals(getResources().getString(R.string.intestino_grueso))) organo.set_diana_coord(51, 300);
			
			// Appending with key i keeps the keys contiguous from 0, which the index loops rely
			// on.
			organos.append(i, organo);
		}
	 }//carga_organos()
	  
	  
	 //-------------------------------------------------------------------------------------------------
	  

	  @SuppressLint("WrongCall")
	private class MySurfaceThread extends Thread
	  {
		  private SurfaceHolder sh;
		  private volatile boolean run;
		  private MySurfaceView view;
		  /**
		   * Frame time, set once per frame and shared by the drawing helpers for the flag and
		   * target animations.
		   */
		  private long mseg;
		  private Diana diana;
		  private Random rand;
		 	/**
		 	 * i_actual is the index of the organ being asked; i_contador is reused as a counter by
		 	 * dibuja_preguntas.
		 	 */
		 	private int i_actual, i_contador;
			/**
			 * True once the current organ's name has been accepted for speech, so it is spoken
			 * only once.
			 */
			private boolean hablo;
	        private int mFramesPorSec;
	        private long mDelayFPS;	
	        private long mRefFPS;	
		 	
		  public MySurfaceThread(SurfaceHolder sh, MySurfaceView view) 
		  {
		      this.sh = sh;
		      this.view = view;
		      run = false;
		      diana = new Diana();
		      rand = new Random();
		      i_actual = 0;
		      i_contador = 0;
		      hablo = false;
		      // Ten frames per second gives mDelayFPS = 1000 / 10 = 100 ms between frames.
		      mFramesPorSec = 10;
		      mDelayFPS = 1000/mFramesPorSec;	
		      mRefFPS = 0;	
		  }
		  
		  public void setRunning(boolean run) 
		  {
			  this.run = run;
		  }
		  
		  
		  @Override
		  public void run() 
		  {
			  while (run) 
			  {
				  // Clearing run does not skip this iteration, so the final score is drawn once
				  // more before the loop ends.
				  if (preguntadas_todas)
				  {
					  run = false;
				  }
				  
	              mseg = System.currentTimeMillis();
	              // Busy-waits until 100 ms have passed; for example, with the last frame at 1000
	              // and now at 1050, the iteration is skipped.
	              if (mseg - mRefFPS < mDelayFPS) continue;
	              mRefFPS = mseg;
	              
				  // Ver si se puede usar el buffer...
				  if (c_frameBuffer == null) continue;

				  Canvas c = null;
				  // onTouchEvent is synchronized on the same view, so a tap never changes organ
				  // state in the middle of a frame.
				  synchronized (view)
				  {
	        		  try 
	        		  {
	                      // lockCanvas may return null; onDraw then draws nothing, and the finally
	                      // block posts only a non-null canvas.
	                      c = sh.lockCanvas();

	                      // Pinta el frame buffer
						  c_frameBuffer.drawRGB(0, 0, 0);

						  // Todos los organos.
	        		      if (b_organos != null && !b_organos.isRecycled()) c_frameBuffer.drawBitmap(b_organos, 0, 0, null);
	        		      
	        		      // Dianas
	        		      dibuja_dianas(mseg);

	        		      // Munequito
	        		      munequito.dibuja(b_grafs, mseg);
	        		      
	        		      // Banderitas
	        		      dibuja_banderitas();

	        		      //Preguntas
	        		      dibuja_preguntas();

	        		      // Puntacion
	        		      dibuja_aciertos_fallos();
	        		      
	        		      // Pinta esto al completo
	        		      view.onDraw(c);
	        		  } 
	        		  finally 
	        		  {
	                      if (c != null) 
	                      {
	                    	  try 
	                    	  {
	                    		  sh.unlockCanvasAndPost(c);
	                    	  }
	                    	  catch(Exception e){}
	                      }
	        		  }
	              }
			  }
			  // An organ that was asked but not answered when the thread stops is marked as not
			  // asked again, so it can be chosen after resuming. The thread does it after its last
			  // frame, so no frame can ask another organ in the meantime.
			  if (!organos.get(i_actual).respondida) organos.get(i_actual).preguntada = false;
		  }
		  
		  //-------------------------------------------------------------------------------------------------
		  
		private void dibuja_banderitas()
		  {
			  // Each flag picks its animation frame from the current frame time mseg.
			  for (int i = 0; i < banderitas.size(); i++)
			  {
				  if (b_grafs != null && !b_grafs.isRecycled()) 
					  c_frameBuffer.drawBitmap(b_grafs, banderitas.get(i).getSrc_rect(mseg), banderitas.get(i).dst_rect, null);
			  }
		  }//dibuja_banderitas()


		  //-------------------------------------------------------------------------------------------------
		  
		private void dibuja_aciertos_fallos()
		  {
    		  if (b_acierto != null && !b_acierto.isRecycled()) c_frameBuffer.drawBitmap(b_acierto, 302, 16, null);
    		  if (b_fallo != null && !b_fallo.isRecycled()) c_frameBuffer.drawBitmap(b_fallo, 392, 16, null);
    		  
              p_puntuacion.setColor(Color.GREEN);
             
              // Only answered organs count, so unanswered ones add to neither score.
              int aciertos = 0;
              int fallos = 0;
              
        	  for (int i = 0; i < organos.size(); i++) 
        	  {
        		  if (!organos.get(i).respondida) continue;
        		  if (organos.get(i).acertada) aciertos++;
        		  else fallos++;
        	  }

        	  // The shadow turns red after any miss and green only when all organs were answered
        	  // correctly; otherwise it is left unchanged.
        	  if (fallos > 0) sombra_organos.color = "roja";
        	  else if (aciertos == organos.size()) sombra_organos.color = "verde";

        	  // Hits are drawn in green next to the hit icon at x 302, and misses in red next to
        	  // the miss icon at x 392.
        	  c_frameBuffer.drawText(Integer.toString(aciertos), 336, 47, p_puntuacion);

        	  p_puntuacion.setColor(Color.RED);
        	  c_frameBuffer.drawText(Integer.toString(fallos), 426, 47, p_puntuacion);
		  }//dibuja_aciertos_fallos()

		  
		  //-------------------------------------------------------------------------------------------------

		  private void dibuja_preguntas()
		  {
			  // While the current organ is open, its text stays on screen. hablo only becomes true
			  // when hablaTexto returns true, so the name is retried on each frame until speech
			  // accepts it.
			  if (organos.get(i_actual).preguntada && !organos.get(i_actual).respondida)
			  {
					organos.get(i_actual).texto();
					
					// Pronuncia el nombre del organo una sola vez
					if (!hablo && smtts != null) hablo = smtts.hablaTexto(", " + organos.get(i_actual).nombre);
			  }
			  else // Selecciona al azar el siguiente...
			  {
				  // Counts the asked organs; when all are asked, the flag ends the game instead of
				  // drawing a question.
				  i_contador = 0;
				  for (int i = 0; i < organos.size(); i++) 
				  {
					  if (organos.get(i).preguntada) i_contador++;
				  }
				  
				  if (i_contador == organos.size()) 
				  {
					  preguntadas_todas = true;
					  return;
				  }
				  
				  // Remembered so that a failed search can restore the previous question.
				  int i_anterior = i_actual;
				  i_contador = 0;
				  i_actual = 0;
				  
				  // Para evitar el bucle infinito se limita a 1000 intentos...
				  do
				  {
					  // Tries random indices until it finds an unasked one. Even with one of eight
					  // left, missing it 1000 times has probability (7/8)^1000, which is
					  // negligible. If the cap is reached anyway, the previous index is restored
					  // and the search runs again on the next frame.
					  i_actual = rand.nextInt(organos.size());
					  i_contador++;
				  }
				  while (organos.get(i_actual).preguntada && i_contador < 1000);

				  if (i_contador == 1000)
				  {
					  i_actual = i_anterior;
					  return;
				  }

				  organos.get(i_actual).texto();
				  
				  // Speaks the new organ right away; hablo then records whether the speech was
				  // accepted.
				  if (!organos.get(i_actual).respondida && smtts != null) hablo = smtts.hablaTexto(", " + organos.get(i_actual).nombre);
			  }
		  }//dibuja_preguntas()


		  //-------------------------------------------------------------------------------------------------
		  
		  private void dibuja_dianas(long l_mseg)
		  {
        	  // Both rectangles are reused for every organ instead of being allocated per target.
        	  Rect src = new Rect(0, 0, 0, 0);
        	  Rect dst = new Rect(0, 0, 0, 0);
        	  
        	  for (int i = 0; i < organos.size(); i++) 
			  {
				  // Answered organs lose their target; the open ones all show the same animation
				  // frame from diana.
				  if (organos.get(i).respondida) continue;
				  
				  src.set(diana.get_rect(l_mseg));
				  dst.set(organos.get(i).diana_dst_rect);

				  if (b_grafs != null && !b_grafs.isRecycled()) c_frameBuffer.drawBitmap(b_grafs, src, dst, null);
			  }
		  }//dibuja_dianas()
		  
		  //-------------------------------------------------------------------------------------------------
		  
	  }//clase MySurfaceThread


	  //-------------------------------------------------------------------------------------------------



	  private class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback 
	  {
		    public MySurfaceView(Context context) 
		    {
		        super(context);
		        // Registering the callback is what starts the drawing thread in surfaceCreated.
		        getHolder().addCallback(this);
		    }
		    
		    @Override
		    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
		    {
		    }
		    
		    @Override
		    public void surfaceCreated(SurfaceHolder holder) 
		    {
		        // A new thread is made for each surface, so i_actual and hablo restart at their
		        // initial values, while answers persist in the static organos.
		        thread = new MySurfaceThread(getHolder(),this);
		    	thread.setRunning(true);
		    	thread.start();
		    }
		    
		    @Override
		    public void surfaceDestroyed(SurfaceHolder holder) 
		    {
		        // Se detiene el thread (un solo intento de join)...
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
			            catch (InterruptedException e) {}
			            retry = false;
			        }//while
		    	}
		    }
		    
		    @Override 
		    public void onDraw(Canvas canvas) 
		    {
				// El frame buffer se muestra aquí, en la pantalla:
		    	if(canvas != null && frameBuffer != null && dstRect != null)
		    		canvas.drawBitmap(frameBuffer, null, dstRect, null);
		    	
		    }//onDraw(Canvas)


		    @Override 
		    public synchronized boolean onTouchEvent(MotionEvent event) 
		    {
		    	if(event.getAction()==MotionEvent.ACTION_DOWN)
		    	{
		    		// Efecto de sonido
		    		sndpool(tap_snd);

		    		
		    		// Converts screen coordinates to frame-buffer coordinates; for example, a tap
		    		// at x 960 with scaleX 0.5 becomes 480.
		    		int x = (int)(event.getX()*scaleX);
		    		int y = (int)(event.getY()*scaleY);
		    		int indice = -1;
					// The first organ that is asked but not yet answered is the question this tap
					// answers.
					for(int i = 0 ; i < organos.size() ; i++)
					{
						if (organos.get(i).preguntada && !organos.get(i).respondida)
						{
							indice = i;
							break;
						}
					}
					
					long mseg = System.currentTimeMillis();
					if (indice >= 0) // encontrado organo para responder.
					{
			    		String color;
						
			    		// A hit means the tap lies inside that organ's diana_pulsacion rectangle.
			    		if (organos.get(indice).diana_pulsacion.contains(x, y))
						{
			    			organos.get(indice).set_acertada(true);
							
							if (smtts != null)
								smtts.hablaTexto(getResources().getString(R.string.bien));

							color = "verde";
							munequito.set_estado("feliz", mseg);
						}
			    		else
			    		{
							if (smtts != null)
								smtts.hablaTexto(getResources().getString(R.string.mal));

							organos.get(indice).set_acertada(false);
							color = "rojo";
							munequito.set_estado("triste", mseg);
			    		}
			    		
						// Places a green or red flag with the organ's name on its target
						// rectangle.
						append_banderita(new Banderita(organos.get(indice).nombre, color, organos.get(indice).diana_dst_rect, mseg));

						// Returns true only when a tap answered a question; taps made while no
						// question is open fall through to false.
						return true;
					}
			   	}//if
		    	
		    	return false;
		    	
		    }//onTouchEvent(MotionEvent)

		  //-------------------------------------------------------------------------------------------------
		    
		    
	  }//clase MySurfaceView

	  

}//clase OrganosActivity
