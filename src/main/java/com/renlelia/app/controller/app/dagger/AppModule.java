package com.renlelia.app.controller.app.dagger;

import android.content.Context;

import com.renlelia.app.controller.app.AppManager;

import javax.inject.Singleton;

import dagger.Module;
import dagger.Provides;

/**
 * Provides the application-wide objects that MainModule's injection targets ask for: the
 * application Context and the AppManager built on it.
 */
@Module(library = true)
public class AppModule {

    private final Context context;

    public AppModule(Context context) {
        this.context = context;
    }

    @Provides @Singleton @ForApplication
    Context provideApplicationContext() {
        return context;
    }

    @Provides @Singleton
    AppManager provideAppManager(@ForApplication Context context) {
        return AppManager.getInstance(context);
    }
}
