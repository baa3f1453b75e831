// Stand-in for xUtils 2 (com.lidroid.xutils), written for this app from its call sites.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Fills @ViewInject fields and binds @OnClick methods by reflection. */
public final class ViewUtils {

	private ViewUtils() {
	}

	/** Injects an activity, looking views up with activity.findViewById. */
	public static void inject(Activity activity) {
		injectInto(activity, activity);
	}

	/** Injects any object (e.g. a fragment), looking views up with root.findViewById. */
	public static void inject(Object target, View root) {
		injectInto(target, root);
	}

	private static View find(Object source, int id) {
		if (source instanceof Activity) {
			return ((Activity) source).findViewById(id);
		}
		return ((View) source).findViewById(id);
	}

	private static boolean isFrameworkClass(Class<?> c) {
		String name = c.getName();
		return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.")
				|| name.startsWith("androidx.") || name.startsWith("com.android.");
	}

	private static void injectInto(Object target, Object source) {
		for (Class<?> c = target.getClass(); c != null && !isFrameworkClass(c); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject == null) {
					continue;
				}
				View view = find(source, inject.value());
				if (view == null) {
					continue;
				}
				try {
					field.setAccessible(true);
					field.set(target, view);
				} catch (IllegalAccessException | IllegalArgumentException e) {
					throw new IllegalStateException("cannot inject view into " + field, e);
				}
			}
			for (Method method : c.getDeclaredMethods()) {
				OnClick onClick = method.getAnnotation(OnClick.class);
				if (onClick == null) {
					continue;
				}
				View.OnClickListener listener = new MethodClickListener(target, method);
				for (int id : onClick.value()) {
					View view = find(source, id);
					if (view != null) {
						view.setOnClickListener(listener);
					}
				}
			}
		}
	}

	/** Calls m(View) or m() on the target when the view is clicked. */
	private static final class MethodClickListener implements View.OnClickListener {
		private final Object target;
		private final Method method;
		private final boolean takesView;

		MethodClickListener(Object target, Method method) {
			Class<?>[] types = method.getParameterTypes();
			takesView = types.length == 1 && types[0].isAssignableFrom(View.class);
			if (types.length > 1 || (types.length == 1 && !takesView)) {
				throw new IllegalStateException("@OnClick method must take (View) or (): " + method);
			}
			method.setAccessible(true);
			this.target = target;
			this.method = method;
		}

		@Override
		public void onClick(View v) {
			try {
				if (takesView) {
					method.invoke(target, v);
				} else {
					method.invoke(target);
				}
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				}
				if (cause instanceof Error) {
					throw (Error) cause;
				}
				throw new IllegalStateException(cause);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
