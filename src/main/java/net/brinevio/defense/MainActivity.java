package net.brinevio.defense;

import app.game.GameApp;

import android.os.Bundle;

import mojo.ArrayUtils;
import mojo.AppConfig;

/**
 * Only installs the game instance, then leaves startup to AppConfig.
 */
public class MainActivity extends AppConfig 
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The game instance must be registered before the base activity starts up
		ArrayUtils.app = new GameApp();

		super.onCreate(savedInstanceState);
	}
}
