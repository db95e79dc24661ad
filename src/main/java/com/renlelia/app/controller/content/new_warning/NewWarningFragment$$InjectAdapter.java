/*
 * Lets the Dagger object graph create and inject NewWarningFragment. attach() looks up the
 * AppManager binding and the members binding of the Fragment supertype. injectMembers() sets the
 * public appManager field from the first binding and then passes the object on to the second.
 * get() builds the fragment with its no-argument constructor and then injects it.
 */
package com.renlelia.app.controller.content.new_warning;

import androidx.fragment.app.Fragment;

import com.renlelia.app.controller.app.AppManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NewWarningFragment$$InjectAdapter extends Binding<NewWarningFragment> implements Provider<NewWarningFragment>, MembersInjector<NewWarningFragment> {
  private Binding<AppManager> appManager;
  private Binding<Fragment> supertype;

  public NewWarningFragment$$InjectAdapter() {
    // NOT_SINGLETON means each get() builds a new fragment.
    super("com.renlelia.app.controller.content.new_warning.NewWarningFragment", "members/com.renlelia.app.controller.content.new_warning.NewWarningFragment", NOT_SINGLETON, NewWarningFragment.class);
  }

  @Override public void attach(Linker linker) {
    appManager = (Binding<AppManager>) linker.requestBinding("com.renlelia.app.controller.app.AppManager", NewWarningFragment.class, getClass().getClassLoader());
    supertype = (Binding<Fragment>) linker.requestBinding("members/androidx.fragment.app.Fragment", NewWarningFragment.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Both bindings are listed only as members dependencies, because get() calls the plain
   * constructor and injects nothing through arguments.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(appManager);
    injectMembersBindings.add(supertype);
  }

  @Override public NewWarningFragment get() {
    NewWarningFragment result = new NewWarningFragment();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(NewWarningFragment object) {
    object.appManager = appManager.get();
    supertype.injectMembers(object);
  }

}
