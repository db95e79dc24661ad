/*
 * Dagger binding that fills the @Inject field of ProfileActivity. attach resolves the AppManager
 * binding and the members binding of AppCompatActivity through the Linker, and getDependencies
 * reports both as member-injection dependencies. injectMembers sets appManager first and then runs
 * the supertype injection. get builds a new instance and injects it the same way.
 */
package com.renlelia.app.controller.content.profile;

import androidx.appcompat.app.AppCompatActivity;

import com.renlelia.app.controller.app.AppManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ProfileActivity$$InjectAdapter extends Binding<ProfileActivity> implements Provider<ProfileActivity>, MembersInjector<ProfileActivity> {
  private Binding<AppManager> appManager;
  private Binding<AppCompatActivity> supertype;

  public ProfileActivity$$InjectAdapter() {
    // The keys follow Dagger's convention: the plain class name for provision and the members/
    // prefix for member injection. false marks the binding as not a singleton.
    super("com.renlelia.app.controller.content.profile.ProfileActivity", "members/com.renlelia.app.controller.content.profile.ProfileActivity", false, ProfileActivity.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    appManager = (Binding<AppManager>) linker.requestBinding("com.renlelia.app.controller.app.AppManager", ProfileActivity.class, getClass().getClassLoader());
    // The trailing false and true let an AppCompatActivity that has no injectable members resolve
    // without failing the graph.
    supertype = (Binding<AppCompatActivity>) linker.requestBinding("members/androidx.appcompat.app.AppCompatActivity", ProfileActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(appManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ProfileActivity get() {
    ProfileActivity result = new ProfileActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ProfileActivity object) {
    // Own fields are filled before the superclass members are injected.
    object.appManager = appManager.get();
    supertype.injectMembers(object);
  }

}
