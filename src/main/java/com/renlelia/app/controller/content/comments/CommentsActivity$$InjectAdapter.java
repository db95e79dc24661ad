package com.renlelia.app.controller.content.comments;

import androidx.appcompat.app.AppCompatActivity;

import com.renlelia.app.controller.app.AppManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that provides CommentsActivity instances and injects its
 * {@code @Inject} annotated fields.
 */
public final class CommentsActivity$$InjectAdapter extends Binding<CommentsActivity>
      implements Provider<CommentsActivity>, MembersInjector<CommentsActivity> {
  private Binding<AppManager> appManager;
  private Binding<AppCompatActivity> supertype;

  /**
   * Dagger binding keys. The first serves get() and the second serves injectMembers. false marks
   * the binding as not a singleton.
   */
  public CommentsActivity$$InjectAdapter() {
    super("com.renlelia.app.controller.content.comments.CommentsActivity",
          "members/com.renlelia.app.controller.content.comments.CommentsActivity",
          false, CommentsActivity.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // The key must match the name of the type provided for AppManager, or linking fails.
    appManager = (Binding<AppManager>) linker.requestBinding(
        "com.renlelia.app.controller.app.AppManager", CommentsActivity.class, getClass().getClassLoader());
    // The last two flags say the supertype may have no injectable members of its own and may come
    // from a library.
    supertype = (Binding<AppCompatActivity>) linker.requestBinding(
        "members/androidx.appcompat.app.AppCompatActivity", CommentsActivity.class,
        getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally to collect dependencies for injected methods. Keys
   * are typically of the form {@code members/<fully-qualified-class-name>}.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(appManager);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a new instance of {@link CommentsActivity} with its members injected.
   */
  @Override public CommentsActivity get() {
    // Android creates activities itself, so the activity reaches this adapter through
    // injectMembers from onCreate, not through get().
    final CommentsActivity result = new CommentsActivity();

    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * as well as any supertype's fields.
   */
  @Override public void injectMembers(CommentsActivity object) {
    // Writes the field directly, so appManager must stay non-private. It is set before the
    // supertype's members are injected.
    object.appManager = appManager.get();
    supertype.injectMembers(object);
  }

}
