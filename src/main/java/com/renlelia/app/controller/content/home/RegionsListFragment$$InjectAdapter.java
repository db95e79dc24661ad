/*
 * Supplies and injects RegionsListFragment instances through a Dagger object graph. attach
 * resolves the AppManager binding and the member binding of the Fragment supertype. get builds a
 * fragment with the empty constructor. injectMembers then sets the public appManager field before
 * letting the supertype binding inject its own members. attach must run before get or
 * injectMembers, because both bindings stay null until then.
 */
package com.renlelia.app.controller.content.home;

import androidx.fragment.app.Fragment;

import com.renlelia.app.controller.app.AppManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class RegionsListFragment$$InjectAdapter extends Binding<RegionsListFragment> implements Provider<RegionsListFragment>, MembersInjector<RegionsListFragment> {
  private Binding<AppManager> appManager;
  private Binding<Fragment> supertype;

  public RegionsListFragment$$InjectAdapter() {
    // The first key names the provided type and the second names member injection; false makes the
    // binding a non-singleton, so each get call returns a new fragment.
    super("com.renlelia.app.controller.content.home.RegionsListFragment", "members/com.renlelia.app.controller.content.home.RegionsListFragment", false, RegionsListFragment.class);
  }

  @Override public void attach(Linker linker) {
    appManager = (Binding<AppManager>) linker.requestBinding("com.renlelia.app.controller.app.AppManager", RegionsListFragment.class, getClass().getClassLoader());
    supertype = (Binding<Fragment>) linker.requestBinding("members/androidx.fragment.app.Fragment", RegionsListFragment.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(appManager);
    injectMembersBindings.add(supertype);
  }

  @Override public RegionsListFragment get() {
    RegionsListFragment result = new RegionsListFragment();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(RegionsListFragment object) {
    object.appManager = appManager.get();
    supertype.injectMembers(object);
  }

}
