/*
 * Dagger members-injection binding for FixedRadarsActivity. attach resolves the AppManager binding
 * and the AppCompatActivity members binding from the linker, and getDependencies reports both.
 * injectMembers sets appManager and then delegates to the supertype binding, while get constructs
 * an activity with new and injects it. attach must run first, since both binding fields stay null
 * until then.
 */
package com.renlelia.app.controller.content.fixed_radars;

import androidx.appcompat.app.AppCompatActivity;

import com.renlelia.app.controller.app.AppManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an injection of members.
 */
public final class FixedRadarsActivity$$InjectAdapter extends Binding<FixedRadarsActivity> implements Provider<FixedRadarsActivity>, MembersInjector<FixedRadarsActivity> {
  private Binding<AppManager> appManager;
  private Binding<AppCompatActivity> supertype;

  public FixedRadarsActivity$$InjectAdapter() {
    // The first key provides instances and the second, prefixed with "members/", injects fields;
    // false marks the binding as not a singleton.
    super("com.renlelia.app.controller.content.fixed_radars.FixedRadarsActivity", "members/com.renlelia.app.controller.content.fixed_radars.FixedRadarsActivity", false, com.renlelia.app.controller.content.fixed_radars.FixedRadarsActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    appManager = (Binding<AppManager>) linker.requestBinding("com.renlelia.app.controller.app.AppManager", com.renlelia.app.controller.content.fixed_radars.FixedRadarsActivity.class, getClass().getClassLoader());
    // Superclass fields are injected through their own members binding, keyed the same way.
    supertype = (Binding<AppCompatActivity>) linker.requestBinding("members/androidx.appcompat.app.AppCompatActivity", com.renlelia.app.controller.content.fixed_radars.FixedRadarsActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependencies for an injectable type.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(appManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public FixedRadarsActivity get() {
    FixedRadarsActivity result = new FixedRadarsActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FixedRadarsActivity object) {
    // The field is assigned from the resolved binding before superclass members are injected.
    object.appManager = appManager.get();
    supertype.injectMembers(object);
  }

}
