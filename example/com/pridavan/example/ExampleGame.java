/*
 * Wires PridaVanForUnity into an Activity's lifecycle. onCreate gives it the Activity as context
 * and a user before init, then shows a single button that opens the offerwall. onDestroy calls
 * destroy before the superclass tears the Activity down.
 */
package com.pridavan.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pridavan.onestore.PridaVanForUnity;

/**
 * A game's part, as a Unity game plays it through PridaVanForUnity.
 */
public class ExampleGame extends Activity {

	private final PridaVanForUnity pridaVan = new PridaVanForUnity();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pridaVan.setContext(this);
		pridaVan.setUser("player-1");
		pridaVan.init();

		Button offerWall = new Button(this);
		offerWall.setText("Offerwall");
		offerWall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pridaVan.showOfferWall();
			}
		});
		setContentView(offerWall);
	}

	@Override
	protected void onDestroy() {
		pridaVan.destroy();
		super.onDestroy();
	}
}
