/*
 * Describes MainModule to the Dagger runtime: the injection keys it declares, its empty
 * static-injection and include lists, its flags, and how to create an instance.
 */
package com.renlelia.app.controller.app.dagger;

import dagger.internal.ModuleAdapter;

public final class MainModule$$ModuleAdapter extends ModuleAdapter<MainModule> {
  /**
   * Each key is "members/" followed by a fully qualified class name, one for each class in
   * MainModule's injects list, so the two lists must change together.
   */
  private static final String[] INJECTS = { "members/com.renlelia.app.controller.content.login.LoginActivity", "members/com.renlelia.app.controller.content.login.LoginFragment", "members/com.renlelia.app.controller.content.login.RegisterFragment", "members/com.renlelia.app.controller.content.home.HomeActivity", "members/com.renlelia.app.controller.content.new_warning.NewWarningActivity", "members/com.renlelia.app.controller.content.new_warning.NewWarningFragment", "members/com.renlelia.app.controller.content.home.WarningsListAdapter", "members/com.renlelia.app.controller.content.map.MapActivity", "members/com.renlelia.app.controller.content.home.RegionsListFragment", "members/com.renlelia.app.controller.content.home.WarningsListFragment", "members/com.renlelia.app.controller.content.comments.CommentsActivity", "members/com.renlelia.app.controller.content.profile.ProfileActivity", "members/com.renlelia.app.controller.content.comments.CommentsAdapter", "members/com.renlelia.app.controller.content.fixed_radars.FixedRadarsActivity", };
  private static final Class<?>[] STATIC_INJECTIONS = {  };
  private static final Class<?>[] INCLUDES = {  };

  public MainModule$$ModuleAdapter() {
    // complete false lets bindings this module does not provide come from other modules; overrides
    // and library are both off.
    super(MainModule.class, INJECTS, STATIC_INJECTIONS, false /*overrides*/, INCLUDES, false /*complete*/, false /*library*/);
  }

  /**
   * Called by the runtime when no module instance is supplied; MainModule has only its default
   * constructor.
   */
  @Override public MainModule newModule() {
    return new MainModule();
  }
}
