package com.velvato.game.sdks;

import android.util.Log;

import com.velvato.game.GameApplication;
import com.prilarel.infinity999sdk.Command;

public class MyApplication extends GameApplication{
	@Override
	public void onCreate(){
		// Installed before super.onCreate so it also covers later start-up. It only logs and does
		// not hand off to the previous handler.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e("Unity", "UncaughtException");
                Log.e("Unity", ex.getLocalizedMessage());
                Log.e("Unity", ex.getMessage());
                ex.printStackTrace();
            }
        });
		
		Log.e("Unity", "MyApplication init now");
		super.onCreate();
		// Runs after the base application has initialised.
		Command.startParse(this);
	}
}
