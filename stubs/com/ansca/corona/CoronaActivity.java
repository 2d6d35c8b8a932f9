// Stand-in for the game runtime's activity (the host program, not rebuilt here).
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

/**
 * The activity that shows the game. Once created, CoronaEnvironment hands it to the plug-ins.
 */
public class CoronaActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoronaEnvironment.coronaActivity = this;
	}
}
