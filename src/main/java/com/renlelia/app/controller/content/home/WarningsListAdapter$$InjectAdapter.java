/*
 * Injects the appManager field of an existing WarningsListAdapter through Dagger. Its provide key
 * is null, so it offers members injection only and never constructs an adapter. attach must run
 * before injectMembers so that both bindings are resolved.
 */
package com.renlelia.app.controller.content.home;

import androidx.recyclerview.widget.RecyclerView;

import com.renlelia.app.controller.app.AppManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the members of WarningsListAdapter.
 */
public final class WarningsListAdapter$$InjectAdapter extends Binding<WarningsListAdapter> implements MembersInjector<WarningsListAdapter> {
  private Binding<AppManager> appManager;
  private Binding<RecyclerView.Adapter> supertype;

  public WarningsListAdapter$$InjectAdapter() {
    super(null, "members/com.renlelia.app.controller.content.home.WarningsListAdapter", false,
            WarningsListAdapter.class);
  }

  @Override
  public void attach(Linker linker) {
    appManager = (Binding<AppManager>) linker
            .requestBinding("com.renlelia.app.controller.app.AppManager", WarningsListAdapter.class,
                    getClass().getClassLoader());
    // Requests the RecyclerView.Adapter members binding so that injection can continue into
    // superclass fields.
    supertype = (Binding<RecyclerView.Adapter>) linker
            .requestBinding("members/androidx.recyclerview.widget.RecyclerView$Adapter", WarningsListAdapter.class,
                    getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(appManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(WarningsListAdapter object) {
    object.appManager = appManager.get();
    // After appManager is set, injection continues through the RecyclerView.Adapter members
    // binding so any superclass fields are filled as well.
    supertype.injectMembers(object);
  }
}
