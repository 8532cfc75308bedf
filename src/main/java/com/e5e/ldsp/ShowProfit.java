/*
 * Displays the string passed in the "mes" intent extra in the tvProfit TextView. When the intent
 * or the extra is missing, mes keeps its empty default and the view shows nothing.
 */
package com.e5e.ldsp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public class ShowProfit extends Activity {

	private String mes = "";
	private TextView showTxt = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_profit);
		
		showTxt = findViewById(R.id.tvProfit);
		
		Intent recIntent = getIntent();
	    if (recIntent != null) {
	    	String par = recIntent.getStringExtra( "mes" );
	        if (par != null) {
	        	mes = par;
	        }
	    }
	    
	    showTxt.setText(mes);
	}
}
