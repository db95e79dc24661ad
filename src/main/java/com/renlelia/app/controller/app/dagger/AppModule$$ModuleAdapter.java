/*
 * Dagger 1's ObjectGraph uses this adapter instead of reflecting over AppModule. getBindings
 * registers one provider binding per @Provides method under its key, and each binding calls back
 * into the module instance. The AppManager binding first links the qualified Context binding and
 * then passes its value to provideAppManager.
 */
package com.renlelia.app.controller.app.dagger;

import android.content.Context;

import com.renlelia.app.controller.app.AppManager;

import dagger.internal.Binding;
import dagger.internal.BindingsGroup;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;
import dagger.internal.ProvidesBinding;

import java.util.Set;

import javax.inject.Provider;

/**
 * Written in the form Dagger's compiler gives, since Dagger 1 loads module adapters only from
 * code: it registers AppModule's two @Provides methods under their binding keys.
 */
public final class AppModule$$ModuleAdapter extends ModuleAdapter<AppModule> {
  private static final String[] INJECTS = {  };
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  private static final Class<?>[] INCLUDES = {  };
  /**
   * The key has the form qualifier annotation, slash, type. The same string names both the Context
   * provided and the Context requested in attach, so the two must change together.
   */
  private static final String CONTEXT_KEY = "@com.renlelia.app.controller.app.dagger.ForApplication()/android.content.Context";

  public AppModule$$ModuleAdapter() {
    // library = true mirrors @Module(library = true), so bindings that nothing injects are not
    // reported as unused.
    super(AppModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, false /*complete*/, true /*library*/);
  }

  @Override
  public void getBindings(BindingsGroup bindings, AppModule module) {
    bindings.contributeProvidesBinding(CONTEXT_KEY, new ProvideApplicationContextProvidesAdapter(module));
    // An unqualified key is just the class name.
    bindings.contributeProvidesBinding("com.renlelia.app.controller.app.AppManager", new ProvideAppManagerProvidesAdapter(module));
  }

  public static final class ProvideApplicationContextProvidesAdapter extends ProvidesBinding<Context> implements Provider<Context> {
    private final AppModule module;

    public ProvideApplicationContextProvidesAdapter(AppModule module) {
      // singleton = true matches @Singleton, so the graph calls get once and reuses the result.
      super(CONTEXT_KEY, true /*singleton*/, "com.renlelia.app.controller.app.dagger.AppModule", "provideApplicationContext");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public Context get() {
      return module.provideApplicationContext();
    }
  }

  public static final class ProvideAppManagerProvidesAdapter extends ProvidesBinding<AppManager> implements Provider<AppManager> {
    private final AppModule module;
    private Binding<Context> context;

    public ProvideAppManagerProvidesAdapter(AppModule module) {
      super("com.renlelia.app.controller.app.AppManager", true /*singleton*/, "com.renlelia.app.controller.app.dagger.AppModule", "provideAppManager");
      this.module = module;
      setLibrary(true);
    }

    @Override
    public void attach(Linker linker) {
      // Resolved when the graph is linked, so context is set before get runs.
      context = (Binding<Context>) linker.requestBinding(CONTEXT_KEY, AppModule.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Reporting the Context binding lets Dagger link and check it as a dependency of AppManager.
      getBindings.add(context);
    }

    @Override
    public AppManager get() {
      // Reads the Context from the linked binding at each call, and the singleton flag keeps this
      // to one call per graph.
      return module.provideAppManager(context.get());
    }
  }
}
