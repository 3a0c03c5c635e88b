package com.alvalix.anatomiadivertida;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import java.io.IOException;
import java.util.Random;

/**
* @brief Clase principal de la aplicación, con el menú y bailongo.
* Todo se dibuja en el frameBuffer, que luego se pinta escalado en pantalla mediante una SurfaceView
* cuyo Thread hace el dibujado.
* Al pulsar en un bailongo se lanza su actividad (esqueleto, músculos, vascular u órganos) y al volver
* se recibe el resultado en onActivityResult().
*/
public class MenuActivity extends AnatomiaActivity {

		//==== VARIABLES PRIVATE ===============================================================================================
    private static MySurfaceThread thread; ///< Thread del dibujado.

    private static Bitmap b_pista=null; ///< Pista de baile.
    private static Bitmap b_grafs_baile=null; ///< Gráficos del baile, esqueleto, etc...
    private static Bitmap b_altavoz=null; ///< Encendido sonido.
    private static Bitmap b_no_altavoz=null; ///< Apagado sonido.
    private static Bitmap b_sombra_esqueleto=null; ///< Sombra para el botón de EsqueletoActivity.
    private static Bitmap b_sombra_musculos=null; ///< Sombra para el botón de MusculoActivity.
    private static Bitmap b_sombra_vascular=null; ///< Sombra para el botón de VascularActivity.
    private static Bitmap b_sombra_organos=null; ///< Sombra para el botón de OrganosActivity.

    private static Rect r_dst_altavoz; ///< Posición y tamaño para dibujar el altavoz encendido/apagado.
    private static Rect r_no_anuncios; ///< Posición y tamaño para quitar anuncios.

    private static Bailarin esqueleto=null; ///< Bailongo con la imagen del esqueleto.
    private static Bailarin musculos=null; ///< Bailongo con la imagen del musculos.
    private static Bailarin vascular=null; ///< Bailongo con la imagen del vascular.
    private static Bailarin organos=null; ///< Bailongo con la imagen del organos.
    private static Bailarin munequito=null; ///< Bailongo con la imagen del munequito.

    private static int tap_snd; ///< Sonido que suena al pulsar en la pantalla.

    private static MediaPlayer mediaPlayer=null; ///< Clase para reproducir música en el menú.

    private static Context context; ///< Contexto de la actividad.

    private static final int ACTIVITY_RESULT = 1; ///< Código de petición al lanzar una actividad.
    private static volatile boolean sIniciandoActivity = false; ///< Evita lanzar otra actividad mientras se inicia una.

    /**
     * Configura la ventana y crea las zonas de pulsación y los bailongos.
     * @param savedInstanceState Información sobre el estado de la aplicación.
     */
	@Override 
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set. setContentView is called only
        // later, in onResume.
        super.onCreate(savedInstanceState);

        //Sin título y a pantalla completa
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //Mantener la pantalla encendida
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Referencia del context
        context=this;

        int m_coord_x,m_coord_y; ///< Esquina superior izquierda del altavoz.

        // Posición y tamaño del botón de no_anuncios
        r_no_anuncios = new Rect(0,0,100,100);
        // Posición y tamaño del altavoz de encendido/apagado
        m_coord_x=330;
		m_coord_y=156;
        // In frameBuffer coordinates, the speaker button covers x 330-479 and y 156-296, a 150 by
        // 141 area.
        r_dst_altavoz = new Rect(m_coord_x, m_coord_y, m_coord_x+150, m_coord_y+141);
        // Posición y tamaño para dibujar el esqueleto en su botón
        Rect r_esqueleto = new Rect(90,31,90+119,31+312);
        esqueleto = new Bailarin("esqueleto",r_esqueleto);
        // El botón de musculos
        Rect r_musculos = new Rect(135,281,135+119,281+312);
        musculos = new Bailarin("musculos",r_musculos);
        // El botón de vascular
        Rect r_vascular = new Rect(15,234,15+119,234+312);
        vascular = new Bailarin("vascular",r_vascular);
        // El botón de órganos
        Rect r_organos = new Rect(210,78,210+119,78+312);
        organos = new Bailarin("organos",r_organos);
        // El botón de munequito
        Rect r_munequito = new Rect(300,312,300+119,312+312);
        munequito = new Bailarin("munequito",r_munequito);
    }

    /**
     * Carga imágenes, sonidos y música y crea la superficie de dibujado.
     */
	@Override 
    protected void onResume() {
        super.onResume();

        // Cargar imágenes
        b_pista=carga_bitmap_from_assets(context,"pista.png");
        b_grafs_baile=carga_bitmap_from_assets(context,"grafs_baile.png");
        b_altavoz=carga_bitmap_from_assets(context,"altavoz.png");
        b_no_altavoz=carga_bitmap_from_assets(context,"no_altavoz.png");
        b_sombra_esqueleto=carga_bitmap_from_assets(context,"sombra_esqueleto.png");
        b_sombra_musculos=carga_bitmap_from_assets(context,"sombra_musculos.png");
        b_sombra_vascular=carga_bitmap_from_assets(context,"sombra_vascular.png");
        b_sombra_organos=carga_bitmap_from_assets(context,"sombra_organos.png");

        // Cargar sonidos
        tap_snd=carga_sonido(context,"tap.ogg");

        // Cargar música y lanzarla
        if(sonido) {            
            // A player left paused by the speaker button when the menu was left is freed first.
            if(mediaPlayer!=null) mediaPlayer.release();
            mediaPlayer=new MediaPlayer();
            carga_musica(context,"music.ogg");
        	mediaPlayer.start();
		}

        // Crear el superficie de dibujado
        setContentView(new MySurfaceView(context));

        // Returning from a topic activity resumes this one, so taps are re-enabled here.
        sIniciandoActivity = false;
	}

		/**
     * Libera el TTS.
     */
	@Override 
    protected void onDestroy() {
		super.onDestroy();
		if(smtts!=null) smtts.mata_ttobj();
    }	


    /**
     * Libera los recursos pertenecientes al dibujo.
     */
	@Override 
    protected void onPause() {
		// The drawing thread must stop before the bitmaps below are recycled. Otherwise it could
		// reach drawBitmap on a bitmap recycled just after its isRecycled check.
		super.onPause();

        // Matar el thread de dibujado
        if(thread!=null){
        	boolean retry = true;
			thread.setRunning(false);
			// The body runs only once. An interrupted join is swallowed and the thread is not
			// waited for again.
			while (retry) {
				try {
					thread.join();
				} catch (InterruptedException e) {
				}
				retry = false;
			}
		}
        //Liberar los bitmap previos
        if(b_grafs_baile!=null) b_grafs_baile.recycle();
        if(b_pista!=null) b_pista.recycle();
        if(b_altavoz!=null) b_altavoz.recycle();
        if(b_no_altavoz!=null) b_no_altavoz.recycle();

        if(b_sombra_esqueleto!=null) b_sombra_esqueleto.recycle();
        if(b_sombra_musculos!=null) b_sombra_musculos.recycle();
        if(b_sombra_vascular!=null) b_sombra_vascular.recycle();
        if(b_sombra_organos!=null) b_sombra_organos.recycle();

        //Liberar los sonidos
        if(soundPool!=null) soundPool.unload(tap_snd);

		//Liberar el media player
        if (mediaPlayer!=null) {
            if (mediaPlayer.isPlaying()) {
            	mediaPlayer.stop();
            	mediaPlayer.release();
            	mediaPlayer=null;
        	}
        }
    }

    /**
     * Resultado de lanzarse una actividad. Al volver correctamente, a veces se lanza un anuncio.
     * @param requestCode Categoría del resultado.
     * @param resultCode Código del retorno.
     * @param data Información adicional del retorno.
     */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case (ACTIVITY_RESULT) :
                if (resultCode == RESULT_OK){
                    Random r = new Random();
                    // After a successful return from a topic activity, an ad is requested about
                    // half of the time, and the anuncios flag is passed along with the request.
                    if(r.nextBoolean()) lanza_anuncio(anuncios);
                }
                break;
        }
    }

    private static void carga_musica(Context context, String resAsset) {
		if(!sonido) return;
		try {
	    	AssetFileDescriptor fd = context.getAssets().openFd(resAsset);
	    	mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
	    	fd.close();
	    	mediaPlayer.prepare();
            // The menu music repeats endlessly at 80% volume on both channels.
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(0.8f, 0.8f); 
    	} catch (IOException e) {
			e.printStackTrace();
    	}
    }

    private class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback { 
        public MySurfaceView(Context context) { 
            super(context); 
            getHolder().addCallback(this); // Indicar que el callback es yo
        }

        @Override 
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { 

        }

        @Override 
        public void surfaceCreated(SurfaceHolder holder) { 
        	// A new thread is created for every new surface. onResume installs a new view each
        	// time, so each resume gets a fresh thread.
        	thread=new MySurfaceThread(getHolder(),this);
			thread.setRunning(true);
			thread.start();
        }

        @Override 
        public void surfaceDestroyed(SurfaceHolder holder) { 
        	//Matar el thread
        	if(thread!=null){
                // run is already false after onPause has stopped the thread, and in that case the
                // join is skipped.
                if(thread.run){
                	boolean retry = true;
        			thread.setRunning(false);
        			while (retry) {
        				try {
        					thread.join();
        				} catch (InterruptedException e) {
        				}
        				retry = false;
        			}
                }
        	}
       }	

       @Override 
        public void onDraw(Canvas canvas){ 
        	if(canvas==null) return;
        	if(frameBuffer==null) return;
        	if(dstRect==null) return;

        	//Dibujar el framebuffer
        	canvas.drawBitmap(frameBuffer,null,dstRect,null);
        }

        @Override 
        public synchronized boolean onTouchEvent (MotionEvent event){
        	if(event.getAction()==MotionEvent.ACTION_DOWN){
				// The flag is set before every startActivityForResult and cleared only in
				// onResume. Until then, further taps are ignored, including the tap sound.
				if(sIniciandoActivity) return false; // Evitar ser reentrante

                // Tocar siempre un sonido
                sndpool(tap_snd);

				// Checks run in this order and the first hit wins. The rectangles overlap, for
				// example esqueleto x 90-208, y 31-342 and musculos x 135-253, y 281-592, so a tap
				// in the shared area opens the skeleton. munequito has no branch here and only
				// dances.
				Intent intent;
				// Interpolar posición x,y desde el touch evento a la posición del frameBuffer
				int x=(int)(event.getX()*scaleX);
				// Screen coordinates are scaled into frameBuffer coordinates, where all button
				// rectangles are defined. The ads test below does not return, so a tap at x 90-99,
				// y 31-99 both turns ads off and opens EsqueletoActivity.
				int y=(int)(event.getY()*scaleY);

                // Ver si se pulsó para quitar los anuncios
				if(r_no_anuncios.contains(x,y)) anuncios=false; //Ya no habrá más anuncios

				//Ver si se pulsó en el altavoz de encendido/apagado
				if(r_dst_altavoz.contains(x,y)){
					if(sonido==true){
						sonido=false;
						if(mediaPlayer!=null) mediaPlayer.pause();
					}else{
						sonido=true;
						if(mediaPlayer!=null) mediaPlayer.start();
					}
					return true;
				}
				
				//Ver si se pulsó en el esqueleto
				if(esqueleto.getR_dst().contains(x,y)){
					sIniciandoActivity=true;
					intent = new Intent(context, EsqueletoActivity.class);
		        	MenuActivity.this.startActivityForResult(intent,ACTIVITY_RESULT);				
					return true;
				}
				
				//Ver si se pulsó en los musculos
				if(musculos.getR_dst().contains(x,y)){
					// front is written by the drawing thread inside getR_src, so the activity
					// opened matches the view shown at the moment of the tap.
					if(musculos.front){
						sIniciandoActivity=true;
						intent = new Intent(context, MusculosFrontActivity.class);
			        	MenuActivity.this.startActivityForResult(intent,ACTIVITY_RESULT);				
					}else{
						sIniciandoActivity=true;
						intent = new Intent(context, MusculosBackActivity.class);
			        	MenuActivity.this.startActivityForResult(intent,ACTIVITY_RESULT);				
					}
					return true;
				}
				
				//Ver si se pulsó en vascular
				if(vascular.getR_dst().contains(x,y)){
					sIniciandoActivity=true;
					intent = new Intent(context, VascularActivity.class);
		        	MenuActivity.this.startActivityForResult(intent,ACTIVITY_RESULT);				
					return true;
				}
				
				//Ver si se pulsó en organos
				if(organos.getR_dst().contains(x,y)){
					sIniciandoActivity=true;
					intent = new Intent(context, OrganosActivity.class);
					MenuActivity.this.startActivityForResult(intent,ACTIVITY_RESULT);				
					return true;
				}
				
				//No se pulsó en ningún sitio, salir indicando que no se pulsó en nada
				return false;
			}
            return false;
        } // onTouchEvent()       
    }  // MySurfaceView

    //Clase que representa cada uno de los bailongos del menú principal
    private class Bailarin{
    	//Los cambios irán de 100ms a 120ms (de 10 a 8fps...)
    	private static final long CAMBIO=100; // mseg
    	private static final long CAMBIO_FRONT_BACK=4000; // mseg para el músculos
    	
    	private Rect r_src,r_dest; // uso interno.
    	private String nombre; // Para seleccionar a qué bailarin pertenece
    	private int pos_x,y_top,y_down,y_top_back,y_down_back; // Solo se cambia la pos_x para donde pintar.
    	private boolean hacia_izda; // Para ver hacia donde avanza
    	private long t_ref, t_cambio, t_ref_front_back, t_cambio_front_back;
		private Random rand;

		public boolean front; // Para el músculos, dirá si se pinta el front o el back

    	//constructor: nombre del bailongo y rectángulo donde se dibuja.
		Bailarin(String nombre,Rect r){
			//Copia propia del rectángulo donde se dibuja el bailongo.
			r_dest = new Rect(r);
			// Para dibujar el src de uno u otro
			this.nombre = nombre;
			// Según el bailongo, asignar uno de estos
			if(nombre.equals("esqueleto")){
				// Each dancer owns a 250-pixel band of grafs_baile.png: esqueleto at 0, musculos
				// at 250, vascular at 500, organos at 750 and munequito at 1000, with the musculos
				// back view at 1250. Any other name leaves both values at 0.
				y_top=0;
				y_down=249;
			}else if(nombre.equals("musculos")){
				y_top=250;
				y_down=499;
				// Coordenadas de la imagen de espaldas
				y_top_back=1250;
				y_down_back=1499;
			}else if(nombre.equals("vascular")){
				y_top=500;
				y_down=749;
			}else if(nombre.equals("organos")){
				y_top=750;
				y_down=999;
			}else if(nombre.equals("munequito")){
				y_top=1000;
				y_down=1249;
			}
			// Crear los pasos iniciales para que se pinte desde el centro
			t_ref = System.currentTimeMillis();
			rand = new Random(); 
			// Empezar a mostrar con pos_x=2 (del (0) (1) 2 (3) (4))
			pos_x = 2;
			hacia_izda = true;
			r_src = new Rect(pos_x*100,y_top,(pos_x*100)+99,y_down);
			t_cambio = CAMBIO;

			// Valores iniciales para t_ref... y t_cambio_front_back (para el músculos)
			t_cambio_front_back = CAMBIO_FRONT_BACK;
			t_ref_front_back = t_ref;
			front = true;
		} // Bailarin()
		public Rect getR_dst(){
			return this.r_dest;
		} // getR_dst(). Devuelve el r_dst necesario para dibujar el bailongo.
		public Rect getR_src(long mseg){
			// Obtener el r_src necesario para dibujar el frame siguiente.
			// ... o mantener el actual si aún no ha pasado t_cambio.
			if( (mseg - t_ref)>t_cambio){
				// Crear un t_cambio aleatorio de CAMBIO a CAMBIO+19
				t_cambio = CAMBIO + rand.nextInt(20); // 0-20ms
				// The next frame change comes after 100 to 119 ms, since nextInt(20) yields 0 to
				// 19. Each dancer draws its delay from its own Random, so their steps drift apart.
				t_ref = mseg;
				// The frame index bounces between 0 and 4. Starting at 2 it runs
				// 2,1,0,1,2,3,4,3,2,... because stepping past the edge to -1 or 5 is folded back
				// to 1 or 3 and the direction flips.
				if(hacia_izda){
					pos_x=pos_x-1;
					if(pos_x<0){
						pos_x=1;
						hacia_izda=false;
					}
				}else{
					pos_x=pos_x+1;
					if(pos_x>4){
						pos_x=3;
						hacia_izda=true;
					}
				}
			}

			// These local copies shadow the fields, so switching to the back band below never
			// overwrites the stored front band.
			int y_top = this.y_top;
			int y_down = this.y_down;

			// Pintar el front o el back en el caso del músculos, alternando cada CAMBIO_FRONT_BACK mseg
			if(nombre.equals("musculos")){
				// Cambiar un poco el cambio front/back
				if((mseg - t_ref_front_back)>t_cambio_front_back){
					// The musculos view flips between front and back every 4000 to 4099 ms.
					// t_ref_front_back starts equal to t_ref, so the first flip comes about four
					// seconds after construction.
					t_cambio_front_back = CAMBIO_FRONT_BACK + rand.nextInt(100);
					t_ref_front_back = mseg;
					if(front) front=false; else front=true;
				}
				if(!front){
					// Usar las coordenadas de la imagen de espaldas
					y_top = y_top_back;
					y_down = y_down_back;
				}
			}
			
			//Actualizar el r_src y suministrarlo
			r_src.set(pos_x*100,y_top,(pos_x*100)+99,y_down);
			// Each frame is a 100-pixel-wide cell of the sheet, so pos_x=3 selects columns 300 to
			// 399 of the chosen band. The same Rect instance is overwritten and returned on every
			// call, so callers must use it before calling again.
			return r_src;
		} // getR_src()
	} // clase Bailarin

    /**
     * Clase donde se dibuja todo lo que aparece en la pantalla.
     */
    @SuppressLint("WrongCall")
	private class MySurfaceThread  extends Thread {
    	private SurfaceHolder sh; ///< Referencia a la superficie de dibujado.
		private MySurfaceView view; ///< Referencia a la View que dibuja conteniendo esta superficie.
		private volatile boolean run; ///< ¿Ejecutando o parado.
		private final long CAMBIO=150; ///< Milisegundos entre parpadeos del altavoz.
		private long mseg, mseg_ref; ///< Milisegundos para dibujar.
		private boolean altavoz_on=false; ///< true=On, false=Off.
		private Paint paint; ///< Para escribir el texto del menú.


    	public MySurfaceThread(SurfaceHolder surfaceHolder, MySurfaceView panel) { 
			//Referencia a la clase para dibujar   
    		sh = surfaceHolder; 
            view=panel;
            run=false;  

            // Configurar el Paint para el texto
            paint = new Paint();
            paint.setTypeface(font);
            paint.setTextSize(24);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(Color.WHITE);
       	}

		public void setRunning(boolean run) { 
			//Con false se para el bucle de dibujado.
            this.run = run;
        }

        @Override
        public void run(){
        	mseg_ref = System.currentTimeMillis();

			while (run) { 				
        		// While c_frameBuffer is null the loop spins without sleeping and draws nothing.
        		mseg = System.currentTimeMillis(); 

				//Si el CB lo mata mientras se está pintando
	    		if(c_frameBuffer==null) continue;

                synchronized (sh) {
                    Canvas canvas = null;
                    try {
                        // lockCanvas may return null. onDraw ignores a null canvas, and the
                        // finally block posts only a non-null one. The drawing order sets the
                        // layering: black clear, dance floor, speaker, shadows, dancers, then text
                        // on top.
                        canvas = sh.lockCanvas(null);
                        // Primero se dibuja el frameBuffer y luego se pinta en pantalla su contenido.

                        c_frameBuffer.drawRGB(0,0,0); // Borrar lo que se tenía previamente

                        // Crear el fondo de pista de baile
                        if(b_pista!=null) if(!b_pista.isRecycled()) c_frameBuffer.drawBitmap(b_pista,0,0,null);

                        // Crear el altavoz de músicas.
                        // Conmuta cada CAMBIO el cambio del altavoz encendido/apagado si el sonido está encendido
                        dibuja_altavoz();

                        // Dibujar las sombras de los botones y los bailongos
                        if(sombra_esqueleto.getSrc()!=null) if(b_sombra_esqueleto!=null) if(!b_sombra_esqueleto.isRecycled()) c_frameBuffer.drawBitmap(b_sombra_esqueleto,sombra_esqueleto.getSrc(),sombra_esqueleto.getDst(),null);
                        // These shadows are drawn before musculos.getR_src below updates front, so
                        // the musculos shadow follows the front value from the previous frame.
                        if(sombra_musculos_front.getSrc()!=null) if(musculos.front) if(b_sombra_musculos!=null) if(!b_sombra_musculos.isRecycled()) c_frameBuffer.drawBitmap(b_sombra_musculos,sombra_musculos_front.getSrc(),sombra_musculos_front.getDst(),null);
                        if(sombra_musculos_back.getSrc()!=null) if(!musculos.front) if(b_sombra_musculos!=null) if(!b_sombra_musculos.isRecycled()) c_frameBuffer.drawBitmap(b_sombra_musculos,sombra_musculos_back.getSrc(),sombra_musculos_back.getDst(),null);
                        if(sombra_vascular.getSrc()!=null) if(b_sombra_vascular!=null) if(!b_sombra_vascular.isRecycled()) c_frameBuffer.drawBitmap(b_sombra_vascular,sombra_vascular.getSrc(),sombra_vascular.getDst(),null);
                        if(sombra_organos.getSrc()!=null) if(b_sombra_organos!=null) if(!b_sombra_organos.isRecycled())c_frameBuffer.drawBitmap(b_sombra_organos,sombra_organos.getSrc(),sombra_organos.getDst(),null);
                        if(b_grafs_baile!=null) if(!b_grafs_baile.isRecycled()) c_frameBuffer.drawBitmap(b_grafs_baile,esqueleto.getR_src(mseg),esqueleto.getR_dst(),null);
                        if(b_grafs_baile!=null) if(!b_grafs_baile.isRecycled()) c_frameBuffer.drawBitmap(b_grafs_baile,musculos.getR_src(mseg),musculos.getR_dst(),null);
                        if(b_grafs_baile!=null) if(!b_grafs_baile.isRecycled()) c_frameBuffer.drawBitmap(b_grafs_baile,vascular.getR_src(mseg),vascular.getR_dst(),null);
                        if(b_grafs_baile!=null) if(!b_grafs_baile.isRecycled()) c_frameBuffer.drawBitmap(b_grafs_baile,organos.getR_src(mseg),organos.getR_dst(),null);
                        if(b_grafs_baile!=null) if(!b_grafs_baile.isRecycled()) c_frameBuffer.drawBitmap(b_grafs_baile,munequito.getR_src(mseg),munequito.getR_dst(),null);

                        // Texto que invita a pulsar en un bailongo
                        c_frameBuffer.drawText(getResources().getString(R.string.pulsa_en_bailongo),60,725,paint);

                        //----------
                        view.onDraw(canvas);

                    } finally {
                        // do this in a finally so that if an exception is thrown
                        // during the above, we don't leave the Surface in an
                        // inconsistent state
			            if(canvas!=null)
			            	try { sh.unlockCanvasAndPost(canvas); } catch (Exception ex) {}

                    }
                }
            }
        } 

		/**
		 * Dibuja y/o alterna el altavoz, si hay que hacerlo.
		 */
        private void dibuja_altavoz(){
			// Checkear los parámetros suministrados
			if(r_dst_altavoz==null) return;
			if(!sonido){
				if(b_no_altavoz!=null) if(!b_no_altavoz.isRecycled())c_frameBuffer.drawBitmap(b_no_altavoz,null,r_dst_altavoz,null);			
				return; // No hacer nada.
			}
			// While sound is on, the speaker blinks. altavoz_on flips once more than 150 ms have
			// passed, and the speaker is drawn only during the on half. With sound off, the
			// crossed speaker is drawn on every frame instead.
			if((mseg - mseg_ref)>CAMBIO){
				mseg_ref=mseg; //Actualizar la referencia
				//No hacer otra cosa que alternar el bool altavoz_on.
				if(altavoz_on) altavoz_on=false;else altavoz_on=true;
			}
			if(altavoz_on){
				if(b_altavoz!=null) if(!b_altavoz.isRecycled())c_frameBuffer.drawBitmap(b_altavoz,null,r_dst_altavoz,null);
			}
		} // dibuja_altavoz()

	}// Clase SurfaceThread
}
