/*
 * Shows the title screen, fading in the app name and a version line, and opens MenuActivity on the
 * first touch anywhere on the layout, but only after sInicializado has become true.
 */
package com.alvalix.anatomiadivertida;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PortadaActivity extends AnatomiaActivity implements View.OnTouchListener 
{
	private static TextView logo1, logo2;
	
	public static boolean sInicializado;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
    	
        setContentView(R.layout.activity_portada);

        // Reset on every creation so touches are ignored until initialization marks it true.
        sInicializado = false;
        
        // If the package lookup fails, this stays empty and the version prefix is shown with
        // nothing after it.
        String version_name = "";
        try
        {
        	// Obtiene versionName
        	PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),0);
        	version_name = packageInfo.versionName;
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
            e.printStackTrace();
        }

       
        logo1 = (TextView) findViewById(R.id.textView_portada_top);
		
        String nombre_app = getResources().getString(R.string.app_name);
        logo1.append(nombre_app);

        Animation anim_fade_in =  AnimationUtils.loadAnimation(this, R.anim.fade_in);
        logo1.startAnimation(anim_fade_in); 


        logo2 = (TextView) findViewById(R.id.textView_portada_bottom);
        
        String texto_version = 
        		getResources().getString(R.string.version) + version_name + " " +
        		getResources().getString(R.string.ajc_2018)
        		;
		logo2.append(texto_version);


        Animation anim_fade_in2 =  AnimationUtils.loadAnimation(this, R.anim.fade_in2);
        logo2.startAnimation(anim_fade_in2); 


        // The listener is on the root layout, so a touch anywhere on the screen counts.
        RelativeLayout relLayout = (RelativeLayout) findViewById(R.id.relativeLayout_portada);
        
        // Se define el evento onTouch()
        relLayout.setOnTouchListener(this);
        
   		inicializa();
}

    @Override
    protected void onPause()
    {
        // Stops both fade animations before the activity pauses.
        logo1.clearAnimation();
        logo2.clearAnimation();
    	
        super.onPause();
    }

    
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// Returning false without navigating makes early touches do nothing.
		if (!sInicializado) return false; 
		
		Intent intent = new Intent(this, MenuActivity.class); 
    	startActivity(intent);
		// Finishing the cover means going back from the menu does not return to this screen.
		finish();		
		return false;
	}
    
    
}//clase PortadaActivity
