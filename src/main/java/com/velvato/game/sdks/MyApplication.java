package com.velvato.game.sdks;

import android.util.Log;

import com.velvato.game.GameApplication;
import com.prilarel.infinity999sdk.Command;

public class MyApplication extends GameApplication{
	@Override
	public void onCreate(){
		// Installed before super.onCreate so it also covers later start-up. It logs, then hands off
		// to the previous handler, which ends the process as usual.
		final Thread.UncaughtExceptionHandler previous_handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e("Unity", "UncaughtException");
                Log.e("Unity", String.valueOf(ex.getLocalizedMessage()));
                Log.e("Unity", String.valueOf(ex.getMessage()));
                ex.printStackTrace();
                if (previous_handler != null) {
                    previous_handler.uncaughtException(thread, ex);
                }
            }
        });
		
		Log.e("Unity", "MyApplication init now");
		super.onCreate();
		// Runs after the base application has initialised.
		Command.startParse(this);
	}
}
