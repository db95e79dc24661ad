/*
 * Dagger binding that builds MapActivity instances and fills their @Inject fields. attach must run
 * first, resolving through the linker the AppManager binding and the members binding for
 * AppCompatActivity. injectMembers then sets appManager and lets the supertype binding inject
 * inherited members, while getDependencies reports both bindings so the graph can link and check
 * them.
 */
package com.renlelia.app.controller.content.map;

import androidx.appcompat.app.AppCompatActivity;

import com.renlelia.app.controller.app.AppManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.renlelia.app.controller.content.map.MapActivity}, with injections for its {@code @Inject}-annotated members
 */
public final class MapActivity$$InjectAdapter extends Binding<MapActivity> implements Provider<MapActivity>, MembersInjector<MapActivity> {
  private Binding<AppManager> appManager;
  private Binding<AppCompatActivity> supertype;

  public MapActivity$$InjectAdapter() {
    // The first key is used for provision and the second for members injection; false marks the
    // binding as not a singleton.
    super("com.renlelia.app.controller.content.map.MapActivity", "members/com.renlelia.app.controller.content.map.MapActivity", false, MapActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    appManager = (Binding<AppManager>) linker.requestBinding("com.renlelia.app.controller.app.AppManager", MapActivity.class, getClass().getClassLoader());
    // Requested by its members key so any @Inject members inherited from AppCompatActivity are
    // injected as well.
    supertype = (Binding<AppCompatActivity>) linker.requestBinding("members/androidx.appcompat.app.AppCompatActivity", MapActivity.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to get dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(appManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public MapActivity get() {
    // Uses the public no-argument constructor, then injects the new instance exactly as
    // injectMembers does for an existing one.
    MapActivity result = new MapActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MapActivity object) {
    // Both bindings are null until attach has run, so this fails if called before linking.
    object.appManager = appManager.get();
    supertype.injectMembers(object);
  }
}
