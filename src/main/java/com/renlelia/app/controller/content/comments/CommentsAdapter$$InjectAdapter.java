/*
 * Fills the public appManager field of CommentsAdapter through Dagger: attach asks the Linker for
 * the AppManager binding, getDependencies reports it as a members dependency, and injectMembers
 * assigns the instance that binding provides.
 */
package com.renlelia.app.controller.content.comments;

import com.renlelia.app.controller.app.AppManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for the members of {@link com.renlelia.app.controller.content.comments.CommentsAdapter}.
 */
public final class CommentsAdapter$$InjectAdapter extends Binding<CommentsAdapter>
    implements MembersInjector<CommentsAdapter> {
  private Binding<AppManager> appManager;

  public CommentsAdapter$$InjectAdapter() {
    super(null, "members/com.renlelia.app.controller.content.comments.CommentsAdapter", NOT_SINGLETON,
        CommentsAdapter.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    appManager = (Binding<AppManager>) linker.requestBinding("com.renlelia.app.controller.app.AppManager", CommentsAdapter.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(appManager);
  }

  @Override public void injectMembers(CommentsAdapter object) {
    // attach must have run first, or appManager here is still null.
    object.appManager = appManager.get();
  }
}
