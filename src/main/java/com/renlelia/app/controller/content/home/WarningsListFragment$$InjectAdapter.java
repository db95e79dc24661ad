/*
 * Dagger binding that builds WarningsListFragment and injects its members. attach looks up the
 * AppManager binding and the members-only binding of Fragment, getDependencies reports both for
 * members injection, and get builds a fragment with the no-argument constructor before injecting
 * it.
 */
package com.renlelia.app.controller.content.home;

import androidx.fragment.app.Fragment;

import com.renlelia.app.controller.app.AppManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class WarningsListFragment$$InjectAdapter extends Binding<WarningsListFragment>
		implements
			Provider<WarningsListFragment>,
			MembersInjector<WarningsListFragment> {
	private Binding<AppManager> appManager;
	private Binding<Fragment> supertype;

	public WarningsListFragment$$InjectAdapter() {
		// Keys are the class name and its members/ form; false makes it a non-singleton, so each
		// get builds a new fragment.
		super("com.renlelia.app.controller.content.home.WarningsListFragment",
				"members/com.renlelia.app.controller.content.home.WarningsListFragment",
				false, WarningsListFragment.class);
	}

	@Override
	public void attach(Linker linker) {
		appManager = (Binding<AppManager>) linker.requestBinding(
				"com.renlelia.app.controller.app.AppManager",
				WarningsListFragment.class, getClass().getClassLoader());
		supertype = (Binding<Fragment>) linker.requestBinding(
				"members/androidx.fragment.app.Fragment",
				WarningsListFragment.class, getClass().getClassLoader(),
				false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings,
			Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(appManager);
		injectMembersBindings.add(supertype);
	}

	@Override
	public WarningsListFragment get() {
		WarningsListFragment result = new WarningsListFragment();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(WarningsListFragment object) {
		// The field is written directly, so appManager must stay non-private; Fragment's own
		// members are injected after it.
		object.appManager = appManager.get();
		supertype.injectMembers(object);
	}

}
