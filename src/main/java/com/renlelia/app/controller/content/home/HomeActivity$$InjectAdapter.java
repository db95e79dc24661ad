/*
 * Supplies HomeActivity instances to Dagger and fills their injected fields. The linker first
 * calls attach to resolve the AppManager binding and the members binding of AppCompatActivity.
 * getDependencies then reports both as members-injection dependencies. get and injectMembers can
 * only work after that linking has happened.
 */
package com.renlelia.app.controller.content.home;

import androidx.appcompat.app.AppCompatActivity;

import com.renlelia.app.controller.app.AppManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that provides and injects HomeActivity.
 */
public final class HomeActivity$$InjectAdapter extends Binding<HomeActivity> implements Provider<HomeActivity>, MembersInjector<HomeActivity> {
  private Binding<AppManager> appManager;
  private Binding<AppCompatActivity> supertype;

  public HomeActivity$$InjectAdapter() {
    // Registers under both the class key and its members key, so it can build a new HomeActivity
    // and can also inject fields into one that already exists. The false flag marks the binding as
    // not a singleton.
    super("com.renlelia.app.controller.content.home.HomeActivity",
            "members/com.renlelia.app.controller.content.home.HomeActivity", false,
            HomeActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    appManager = (Binding<AppManager>) linker
            .requestBinding("com.renlelia.app.controller.app.AppManager", HomeActivity.class,
                    getClass().getClassLoader());
    supertype = (Binding<AppCompatActivity>) linker
            .requestBinding("members/androidx.appcompat.app.AppCompatActivity", HomeActivity.class,
                    getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(appManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public HomeActivity get() {
    // Builds the activity with its no-argument constructor and then injects it the same way an
    // existing instance would be injected.
    HomeActivity result = new HomeActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HomeActivity object) {
    object.appManager = appManager.get();
    // The AppCompatActivity members binding runs after appManager is set, so any superclass fields
    // are filled as well.
    supertype.injectMembers(object);
  }
}
