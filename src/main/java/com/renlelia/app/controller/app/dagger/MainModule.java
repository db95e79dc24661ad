/*
 * Declares to Dagger the activities, fragments and adapters that may receive member injection; the
 * module itself contributes no provider methods.
 */
package com.renlelia.app.controller.app.dagger;

import com.renlelia.app.controller.content.comments.CommentsActivity;
import com.renlelia.app.controller.content.comments.CommentsAdapter;
import com.renlelia.app.controller.content.fixed_radars.FixedRadarsActivity;
import com.renlelia.app.controller.content.home.HomeActivity;
import com.renlelia.app.controller.content.home.RegionsListFragment;
import com.renlelia.app.controller.content.home.WarningsListAdapter;
import com.renlelia.app.controller.content.home.WarningsListFragment;
import com.renlelia.app.controller.content.login.LoginActivity;
import com.renlelia.app.controller.content.login.LoginFragment;
import com.renlelia.app.controller.content.login.RegisterFragment;
import com.renlelia.app.controller.content.map.MapActivity;
import com.renlelia.app.controller.content.new_warning.NewWarningActivity;
import com.renlelia.app.controller.content.new_warning.NewWarningFragment;
import com.renlelia.app.controller.content.profile.ProfileActivity;

import dagger.Module;

/**
 * complete = false lets these classes depend on bindings that other modules supply. Any class
 * added to or removed from this list must also be changed in INJECTS in MainModule$$ModuleAdapter,
 * which spells out the same classes as "members/" keys.
 */
@Module(
        complete = false,
        injects = {
                LoginActivity.class,
                LoginFragment.class,
                RegisterFragment.class,
                HomeActivity.class,
                NewWarningActivity.class,
                NewWarningFragment.class,
                WarningsListAdapter.class,
                MapActivity.class,
                RegionsListFragment.class,
                WarningsListFragment.class,
                CommentsActivity.class,
                ProfileActivity.class,
                CommentsAdapter.class,
                FixedRadarsActivity.class
        }
)

public class MainModule {

}
